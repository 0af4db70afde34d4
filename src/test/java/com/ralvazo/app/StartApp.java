/*
 * Draws the real screen at a fixed size: native graphics mode renders actual pixels, and the
 * qualifiers give a 360 by 760 dp xhdpi screen, so 720 by 1520 pixels at density 2. The status,
 * title and artist views are found by their place under the NOW PLAYING badge. The run waits for
 * the connected status, the served title and the served art, then up to one second for the art's
 * fade-in, before it prints and draws.
 */
package com.ralvazo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import station.StationServer;

/**
 * The README's start command (not a test): launches MainActivity under Robolectric with the
 * stand-in station serving a song and its art, prints the Listen page's title, artist and status
 * once the controller has connected, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StationServer.song("Midnight Frequencies", "Kaya Bloom", "https://radio.station.example/art/waviq_logo.png");
        AppHost host = new AppHost().open();
        View badge = host.find("NOW PLAYING").get(0);
        ViewGroup page = (ViewGroup) badge.getParent();
        int at = page.indexOfChild(badge);
        // Offsets 1, 2 and 5 from the badge in its parent give title, artist and status; a change
        // in page order breaks these casts.
        TextView title = (TextView) page.getChildAt(at + 1), artist = (TextView) page.getChildAt(at + 2), status = (TextView) page.getChildAt(at + 5);
        ImageView artwork = (ImageView) host.find("WAVIQ Radio studio artwork").get(0);
        // All three must hold: status past the connecting text, title no longer the default, and
        // the served art loaded at width 96.
        AppHost.idleUntil(() -> !status.getText().toString().equals("Connecting to player…") && !title.getText().toString().equals("WAVIQ Radio")
                && ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == 96);
        // The fade gets at most one second; after that the screenshot is taken at whatever alpha
        // the art has.
        long fadeEnd = System.currentTimeMillis() + 1000;
        AppHost.idleUntil(() -> artwork.getAlpha() == 1f || System.currentTimeMillis() > fadeEnd);
        System.out.println("Title:  " + title.getText() + "\nArtist: " + artist.getText() + "\nStatus: " + status.getText());
        View screen = host.activity.get().getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is drawn.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.close();
    }
}
