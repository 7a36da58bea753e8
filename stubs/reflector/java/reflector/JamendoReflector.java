// Replacement for the Jamendo "reflector" proxy, a server that can't be had here. It answers
// /list/<term> and /track/<id> in the Jamendo v3.0 tracks format from catalogue.json beside it,
// and serves one image (/image/<id>) and one audio file (/audio/<id>) for every track.
package reflector;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a local HTTP imitation of the Jamendo reflector from catalogue.json, which start() loads
 * before binding the port, so start() must run before any request arrives. handle() routes each
 * request by its first path segment: list filters and ranks entries, track picks them by id, and
 * both pass through answer() to become Jamendo-style JSON, while image and audio return the same
 * fixed file whatever the id. Any other path gets a 404. Every path asked for is first appended to
 * requests, which callers can read. The server and catalogue are shared static state, set only
 * inside the synchronized start().
 */
public class JamendoReflector {
    public static final int PORT = 5678;
    private static final String BASE_URL = "http://jreflector.example:" + PORT;
    /**
     * Relative, so it resolves against the process's working directory.
     */
    private static final Path DIR = Paths.get("stubs", "reflector");

    /** The paths asked for, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer server;
    private static List<Entry> catalogue;

    /**
     * Field names match the catalogue's JSON keys, which is how Gson fills them.
     */
    static class Entry {
        String id, name, artist_name, shareurl, license_ccurl;
        long duration;
        List<String> genres;
        int popularity_week, popularity_month, popularity_total;

        /**
         * Any order other than week or total ranks by month, so "popularity_year" sorts by
         * popularity_month.
         */
        int popularity(String order) {
            switch (order) {
                case "popularity_week":
                    return popularity_week;
                case "popularity_total":
                    return popularity_total;
                default:
                    return popularity_month;
            }
        }

        /**
         * The term arrives already lowercased, and genres are compared exactly, so only lowercase
         * genres in the catalogue can match.
         */
        boolean matches(String term) {
            return genres.contains(term) || name.toLowerCase().contains(term)
                    || artist_name.toLowerCase().contains(term);
        }
    }

    /**
     * Starts the server on 127.0.0.1:5678 unless it is running already (a copy of this class in
     * another class loader of the same JVM may have started it).
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        // Loaded before binding, so a failed bind still leaves the catalogue set.
        catalogue = new Gson().fromJson(Files.readString(DIR.resolve("catalogue.json")),
                new TypeToken<List<Entry>>() {}.getType());
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // Port already taken: server stays null, so a later start() call tries again.
            return;
        }
        server.createContext("/", JamendoReflector::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        // Limit 3 keeps any further slashes in the argument: "/list/a/b" gives kind "list" and
        // argument "a/b", while "/list" has only two parts and falls to the 404.
        String[] parts = path.split("/", 3);
        String kind = parts.length == 3 ? parts[1] : "";
        // "/list/Daft%20Punk" gives "daft punk"; track ids are lowercased too before being
        // compared.
        String argument = parts.length == 3 ? URLDecoder.decode(parts[2], StandardCharsets.UTF_8).toLowerCase() : "";
        List<Entry> results = new ArrayList<>();
        switch (kind) {
            case "list":
                // "/list/popularity_week" returns the whole catalogue ranked by weekly popularity
                // instead of searching.
                boolean byPopularity = argument.startsWith("popularity_");
                for (Entry entry : catalogue)
                    if (byPopularity || entry.matches(argument)) results.add(entry);
                String order = byPopularity ? argument : "popularity_month";
                // Descending; List.sort is stable, so equal scores keep catalogue order.
                results.sort(Comparator.comparingInt((Entry entry) -> entry.popularity(order)).reversed());
                break;
            case "track":
                for (Entry entry : catalogue)
                    if (entry.id.equals(argument)) results.add(entry);
                break;
            case "image":
                // Sent as plain bytes: for image/* the JVM's URLConnection.getContent() gives an
                // AWT image source where Android gives the stream that the app decodes.
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(DIR.resolve("cover.png")));
                return;
            case "audio":
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(DIR.resolve("track.mp3")));
                return;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "application/json", answer(results).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds only the fields listed here from each entry; genres and popularity stay out, and
     * results_count equals the number of entries given.
     */
    private static String answer(List<Entry> entries) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> track = new LinkedHashMap<>();
            track.put("id", entry.id);
            track.put("name", entry.name);
            track.put("duration", entry.duration);
            track.put("artist_name", entry.artist_name);
            track.put("image", BASE_URL + "/image/" + entry.id);
            track.put("audiodownload", BASE_URL + "/audio/" + entry.id);
            track.put("shareurl", entry.shareurl);
            track.put("license_ccurl", entry.license_ccurl);
            results.add(track);
        }
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("status", "success");
        headers.put("code", 0);
        headers.put("error_message", "");
        headers.put("warnings", "");
        headers.put("results_count", results.size());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("headers", headers);
        response.put("results", results);
        return new Gson().toJson(response);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Content-Length comes from the body size; closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
