/*
 * Stand-in for the app's web server (the one that ROOT in MainActivity names), which can't be had
 * on this machine. It serves the same paths under /register/ on 127.0.0.1 and computes each answer
 * from the request and from its data files: channels.tsv, ads.tsv, logos/<channel id>.png,
 * ad-media/ and streams/.
 *
 *     java stubs/StandInServer.java PORT [DATA_FOLDER]     (the data folder defaults to stubs)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {

    private static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/register/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + args[0] + "/register/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/register/".length());
            String query = exchange.getRequestURI().getQuery();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/register/";
            switch (path) {
                case "api/channels.php" -> channels(exchange);
                case "api/advertisements.php" -> ads(exchange, base, param(query, "placement"));
                case "api/playback.php" -> playback(exchange, base, param(query, "id"));
                case "channel-logo.php", "logo.php" -> file(exchange, "logos", param(query, "id") + ".png");
                default -> {
                    if (path.startsWith("ad-media/")) file(exchange, "ad-media", path.substring(9));
                    else if (path.startsWith("streams/")) file(exchange, "streams", path.substring(8));
                    else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void channels(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{\"channels\":[");
        for (String[] c : rows("channels.tsv")) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":").append(c[0]).append(",\"lcn\":").append(c[1])
                .append(",\"name\":").append(quote(c[2]));
            if (!c[3].isEmpty()) json.append(",\"category\":").append(quote(c[3]));
            json.append(",\"logo_path\":").append(quote(c[4])).append('}');
        }
        json(exchange, 200, json.append("]}"));
    }

    private static void ads(HttpExchange exchange, String base, String placement) throws IOException {
        StringBuilder json = new StringBuilder("{\"advertisements\":[");
        for (String[] ad : rows("ads.tsv")) {
            if (!ad[1].equals(placement)) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            // A file that is already a whole URL is handed on as it is.
            String url = ad[3].contains("://") ? ad[3] : base + "ad-media/" + ad[3];
            json.append("{\"id\":").append(ad[0]).append(",\"media_type\":").append(quote(ad[2]))
                .append(",\"url\":").append(quote(url));
            if (!ad[4].isEmpty()) json.append(",\"duration_seconds\":").append(ad[4]);
            json.append('}');
        }
        json(exchange, 200, json.append("]}"));
    }

    private static void playback(HttpExchange exchange, String base, String id) throws IOException {
        for (String[] c : rows("channels.tsv")) {
            if (c[0].equals(id)) {
                json(exchange, 200, new StringBuilder("{\"url\":").append(quote(base + "streams/" + c[5] + "?channel=" + id)).append('}'));
                return;
            }
        }
        json(exchange, 404, new StringBuilder("{\"error\":\"no such channel\"}"));
    }

    private static void file(HttpExchange exchange, String folder, String name) throws IOException {
        // Dot segments are resolved as a web server does; nothing outside the folder is served.
        Path file = data.resolve(folder).resolve(name).normalize();
        if (!file.startsWith(data.resolve(folder).normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png"
            : name.endsWith(".mp4") ? "video/mp4"
            : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
            : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    /** The rows of a tab-separated data file, less its header line and blank lines. */
    private static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static String param(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void json(HttpExchange exchange, int status, StringBuilder json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
