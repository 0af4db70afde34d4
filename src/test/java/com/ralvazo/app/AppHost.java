package com.ralvazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Does the Android host's part that Robolectric leaves out, for the start command and the tests:
 * the phone's MP3 decoder, and binding RadioService when the app's MediaController asks for it.
 * The station's server is the stand-in in stubs/.
 */
final class AppHost {
    final ServiceController<RadioService> service;
    final ActivityController<MainActivity> activity;

    AppHost() throws Exception {
        StationServer.start();
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // Whole 16-bit PCM frames of silence for each MP3 frame.
        ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> out.put(new byte[4608])));
        service = Robolectric.buildService(RadioService.class).create();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(RuntimeEnvironment.getApplication(), RadioService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class), service.get().onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
    }

    /** Takes the created activity on to the screen, as Android does after onCreate. */
    AppHost open() {
        activity.start().postCreate(null).resume().visible();
        return this;
    }

    /** Runs the main looper in 10 ms slices, letting the player's threads work, until done holds. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The activity's views whose text or content description is exactly this. */
    ArrayList<View> find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.get().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(v -> !(text.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && text.equals(((TextView) v).getText().toString())));
        return found;
    }

    boolean shows(String text) {
        return !find(text).isEmpty();
    }

    void tap(String text) {
        find(text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        activity.pause().stop().destroy();
        service.destroy();
    }
}
