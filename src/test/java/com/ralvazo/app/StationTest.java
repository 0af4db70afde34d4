/*
 * Unit tests of Station.parse, which turns now-playing JSON into a Track of title and subtitle
 * plus an artwork URL. They pin the order of precedence: offline first, then a live show, then the
 * song, then the station's own text. They check that names are trimmed and blank ones fall back,
 * that artwork is kept only from the station's host, and that malformed JSON throws.
 */
package com.ralvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StationTest {
    /**
     * A song fragment spliced into several replies, showing that offline and live states win over
     * it.
     */
    private static final String SONG = "\"now_playing\":{\"song\":{\"title\":\"Tide\",\"artist\":\"Ama\"}}";

    @Test
    public void offlineThenLiveComeBeforeTheSong() throws Exception {
        Station.Track offline = new Station.Track("Station currently offline", "Try listening again shortly");
        assertEquals(offline, Station.parse("{\"is_online\":false," + SONG + "}"));
        // A missing is_online counts as offline.
        assertEquals(offline, Station.parse("{" + SONG + "}"));
        // The streamer name is trimmed of spaces before it is shown.
        assertEquals(new Station.Track("Live with Nova", "Sample Station"),
                Station.parse("{\"is_online\":true,\"live\":{\"is_live\":true,\"streamer_name\":\" Nova \"}," + SONG + "}"));
        // A blank streamer name falls back to a generic live title.
        assertEquals(new Station.Track("Live broadcast", "Sample Station"),
                Station.parse("{\"is_online\":true,\"live\":{\"is_live\":true,\"streamer_name\":\" \"}}"));
        // is_live false ignores the streamer name and uses the song.
        assertEquals(new Station.Track("Tide", "Ama"),
                Station.parse("{\"is_online\":true,\"live\":{\"is_live\":false,\"streamer_name\":\"Nova\"}," + SONG + "}"));
    }

    @Test
    public void missingSongFieldsFallBackToStationText() throws Exception {
        assertEquals(new Station.Track("Sample Station", "Where the world discovers new music"),
                Station.parse("{\"is_online\":true,\"now_playing\":{}}"));
        // A blank title with no artist gives the station name on both lines.
        assertEquals(new Station.Track("Sample Station", "Sample Station"),
                Station.parse("{\"is_online\":true,\"now_playing\":{\"song\":{\"title\":\" \"}}}"));
    }

    @Test
    public void artworkIsKeptOnlyFromStationHost() throws Exception {
        String own = "https://radio.station.example/art/1.png";
        assertEquals(own, Station.parse("{\"is_online\":true,\"now_playing\":{\"song\":{\"art\":\"" + own + "\"}}}").artwork());
        // A host that only begins with the station's host name yields empty artwork.
        assertEquals("", Station.parse("{\"is_online\":true,\"now_playing\":{\"song\":{\"art\":\"https://radio.station.example.evil/1.png\"}}}").artwork());
    }

    @Test
    public void malformedJsonThrows() {
        assertThrows(Exception.class, () -> Station.parse("{\"is_online\":"));
    }
}
