/*
 * Holds the stream, now-playing API and website addresses, and turns now-playing JSON into a Track
 * of title, artist and artwork. parse checks, in order, whether the station is offline, whether a
 * live broadcast is on, and then the current song, with fallback text at each step.
 */
package com.ralvazo.app;

import org.json.JSONObject;

public final class Station {
    public static final String STREAM = "https://radio.station.example/listen/main/radio.mp3";
    public static final String API = "https://radio.station.example/api/nowplaying/main";
    public static final String WEBSITE = "https://station.example";

    /**
     * Throws when the body is not a JSON object. Missing fields fall back to defaults instead of
     * throwing.
     */
    public static Track parse(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        // A missing is_online field counts as offline.
        if (!root.optBoolean("is_online", false)) {
            return new Track("Station currently offline", "Try listening again shortly");
        }
        JSONObject live = root.optJSONObject("live");
        if (live != null && live.optBoolean("is_live", false)) {
            // For example, a streamer_name of " Ann " gives "Live with Ann", and a blank name
            // gives "Live broadcast".
            String host = live.optString("streamer_name", "").trim();
            return new Track(host.isEmpty() ? "Live broadcast" : "Live with " + host, "Sample Station");
        }
        JSONObject playing = root.optJSONObject("now_playing");
        JSONObject song = playing == null ? null : playing.optJSONObject("song");
        // A missing now_playing or song object gives the default station text.
        if (song == null) return new Track("Sample Station", "Where the world discovers new music");
        String title = song.optString("title", "").trim();
        String artist = song.optString("artist", "").trim();
        // This value is not trimmed, so a leading space makes the prefix check below fail.
        String art = song.optString("art", "");
        // Artwork is only accepted from the station's own host.
        return new Track(title.isEmpty() ? "Sample Station" : title,
                artist.isEmpty() ? "Sample Station" : artist,
                art.startsWith("https://radio.station.example/") ? art : "");
    }

    /**
     * The two-argument form sets artwork to an empty string, which RadioService treats as no
     * artwork.
     */
    public record Track(String title, String artist, String artwork) {
        public Track(String title, String artist) { this(title, artist, ""); }
    }

    private Station() {
    }
}
