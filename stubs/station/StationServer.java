/*
 * Stand-in for the station's server (radio.station.example), which can't be had here. It serves
 * over HTTPS on port 443 of this machine what the app asks for: the now-playing API, built from
 * the state that the start command and the tests set; a live MP3 stream of silent frames that it
 * makes for as long as the player reads; and artwork, the app's placeholder PNGs under /art/.
 * stubs/hosts points the station's host name at this machine, and its certificate is the one that
 * android-build.sh makes with keytool (the JVM's trust store).
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationServer {
    private static HttpsServer server;
    private static volatile boolean online, streamUp = true;
    private static volatile String title, artist, art, liveHost;
    private static volatile int failStatus;
    private static volatile String failBody;

    /** Starts the server once; later calls leave it running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A stream holds its thread for as long as the player reads, so each exchange gets one.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/nowplaying/main", StationServer::nowPlaying);
        server.createContext("/listen/main/radio.mp3", StationServer::stream);
        server.createContext("/art/", StationServer::art);
        server.start();
    }

    /** On air with this song; a null title means no song, a null art no artwork. */
    public static void song(String songTitle, String songArtist, String artUrl) {
        failStatus = 0; online = true; liveHost = null; title = songTitle; artist = songArtist; art = artUrl;
    }

    /** A live show presented by this host. */
    public static void live(String host) {
        song(null, null, null); liveHost = host;
    }

    public static void offline() {
        song(null, null, null); online = false;
    }

    /** The API answers with this status and body until another state is set. */
    public static void failing(int status, String body) {
        failStatus = status; failBody = body;
    }

    /** While down, the stream answers 503. */
    public static void streamUp(boolean up) {
        streamUp = up;
    }

    private static void nowPlaying(HttpExchange exchange) throws IOException {
        if (failStatus != 0) {
            send(exchange, failStatus, "application/json", failBody.getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject root = new JSONObject().put("is_online", online)
                    .put("live", new JSONObject().put("is_live", liveHost != null).put("streamer_name", liveHost == null ? "" : liveHost));
            JSONObject playing = new JSONObject();
            if (title != null) {
                playing.put("song", new JSONObject().put("title", title).put("artist", artist).put("art", art == null ? "" : art));
            }
            root.put("now_playing", playing);
            send(exchange, 200, "application/json", root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Silent MPEG-1 Layer III frames: a 128 kbit/s, 44.1 kHz header and 413 zero bytes each. */
    private static void stream(HttpExchange exchange) throws IOException {
        if (!streamUp) {
            send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (streamUp) out.write(frame);
        } catch (IOException playerClosed) {
            // The player stopped reading.
        }
        exchange.close();
    }

    private static void art(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/art/".length());
        Path file = Path.of("src/main/res/drawable-nodpi", name);
        if (!name.matches("[a-z_]+\\.png") || !Files.exists(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private StationServer() {
    }
}
