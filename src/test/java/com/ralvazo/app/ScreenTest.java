/*
 * Checks the screen's fixed content and navigation without playing anything: the launch page, the
 * three tabs, their image cards, the share chooser and every outbound link. Each test builds the
 * host, checks the text that shows right after onCreate, and only then opens the activity. Started
 * intents are not launched but queued on the application's shadow, and each getNextStartedActivity
 * call takes the oldest one, so every tap that starts an activity must be read back in the same
 * order.
 */
package com.ralvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenTest {
    private AppHost host;
    /**
     * Robolectric's shadow of the application, which records started activities and can be told to
     * resolve them.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void launch() throws Exception {
        StationServer.song("Midnight Frequencies", "Kaya Bloom", null);
        host = new AppHost();
        // Checked between onCreate and open, while the controller has not yet connected.
        assertTrue(host.shows("Connecting to player…"));
        host.open();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launchShowsListenPageAndKeepsTabOnRecreation() {
        // Each text doubles as the assertion message, so a failure names the missing one.
        for (String text : new String[]{"WAVIQ", "●  ON AIR", "NOW PLAYING", "Share", "Listen live", "Sleep", "Listen", "Discover", "Connect"}) {
            assertTrue(text, host.shows(text));
        }
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));
        // The play button is checked only after the ready prompt appears.
        assertTrue(host.find("Listen live").get(0).isEnabled());
        // The Connect tab must still be selected after recreate, so its heading is checked on the
        // new activity.
        host.tap("Connect");
        host.activity.recreate();
        assertTrue(host.shows("Connect with us"));
    }

    @Test
    public void tabsShowEachPageWithItsCards() {
        host.tap("Discover");
        assertTrue(host.shows("Discover WAVIQ"));
        assertTrue(host.shows("Music & station news  ↗"));
        // A card's content description ends in ", opens in browser"; assertCardShowsImage expects
        // its picture as the first child.
        assertCardShowsImage("Weekly Spotlight, opens in browser");
        host.tap("Connect");
        assertTrue(host.shows("Share WAVIQ"));
        assertCardShowsImage("Your station. Your world., opens in browser");
        host.tap("Listen");
        assertTrue(host.shows("Listen live"));
        assertTrue(host.shows("Share"));
    }

    private void assertCardShowsImage(String card) {
        // Casts fail if the found card is not a ViewGroup or its first child is not an ImageView.
        ImageView image = (ImageView) ((android.view.ViewGroup) host.find(card).get(0)).getChildAt(0);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void shareControlsStartChooserWithStationText() {
        host.tap("Share");
        // The Listen page's Share and the Connect page's Share button must build the same chooser.
        assertShareChooser(app.getNextStartedActivity());
        host.tap("Connect");
        host.tap("Share WAVIQ");
        assertShareChooser(app.getNextStartedActivity());
    }

    private void assertShareChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share WAVIQ Radio", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the end of the shared text is fixed: it must finish with the station's web address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://station.example"));
    }

    @Test
    public void linksOpenTheirOwnUrlsAndMissingAppShowsToast() {
        // Each row holds a tab label at index 0, then pairs of link label and expected data
        // string.
        String[][] pages = {
                {"Discover", "Inside WAVIQ, opens in browser", "https://station.example/djs",
                        "Weekly Spotlight, opens in browser", "https://station.example/weekly-spotlight",
                        "Music & station news  ↗", "https://station.example/news",
                        "Submit your music  ↗", "https://station.example/submit-music"},
                {"Connect", "Your station. Your world., opens in browser", "https://station.example",
                        "WAVIQ website  ↗", "https://station.example",
                        "Instagram  ↗", "https://www.instagram.com/examplestation/",
                        "Facebook  ↗", "https://www.facebook.com/examplestation/",
                        "YouTube  ↗", "https://www.youtube.com/@examplestation",
                        "TikTok  ↗", "https://www.tiktok.com/@examplestation",
                        "Contact the station  ↗", "mailto:contact@station.example",
                        "Advertise with WAVIQ  ↗", "https://station.example/advertise",
                        "Privacy policy  ↗", "https://station.example/privacy",
                        "Terms  ↗", "https://station.example/terms"}};
        for (String[] page : pages) {
            host.tap(page[0]);
            // Steps by 2 from 1: page[i] is the label to tap, page[i + 1] its URL; the label is
            // the assertion message.
            for (int i = 1; i < page.length; i += 2) {
                host.tap(page[i]);
                Intent view = app.getNextStartedActivity();
                assertEquals(page[i], Intent.ACTION_VIEW, view.getAction());
                assertEquals(page[i], page[i + 1], view.getDataString());
            }
        }
        // No app on this device handles mailto.
        app.checkActivities(true);
        // The contact link is the mailto entry, so it hits the missing-app case.
        host.tap("Contact the station  ↗");
        assertEquals("No app available to open this link", ShadowToast.getTextOfLatestToast());
    }
}
