/*
 * Stand-in for Instagram's web pages, which can't be reached here. Start it with:
 *   java stubs/InstagramServer.java PORT DATA_FILE MEDIA_DIR
 * (PORT 0 takes a free port; the port is printed). It serves, from the posts in DATA_FILE:
 *   /p/SHORTCODE/  a page whose script "window._sharedData = {...};" holds
 *                  entry_data.PostPage[0].graphql.shortcode_media;
 *   /USERNAME      a page with entry_data.ProfilePage[0].graphql.user.profile_pic_url_hd;
 *   /media/FILE    the file from MEDIA_DIR;
 * and 404 for anything else. DATA_FILE has one tab-separated record a line ('#' starts a comment):
 *   user  USERNAME  PROFILE_PIC_URL  PROFILE_PIC_URL_HD
 *   post  SHORTCODE  USERNAME  CAPTION   (an empty caption gives no caption edge)
 *   item  IS_VIDEO  DISPLAY_URL  VIDEO_URL   (a photo or video of the post above)
 * A URL that starts with / is on this server: the pages name it with the request's host name and
 * this server's port.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers plain HTTP on the loopback address only, whereas instagram.com is served over HTTPS,
 * which is why StandIns reroutes the app's https requests to this port. Its pages are built solely
 * from the records of the data file read at start, so any post or user missing from that file gets
 * the fixed 404 page, where the real site serves its own pages.
 */
public class InstagramServer {
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, String[]> posts = new HashMap<>();
    private static final Map<String, List<String[]>> items = new HashMap<>();
    private static Path mediaDir;

    public static void main(String[] args) throws IOException {
        String shortcode = null;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] record = line.split("\t", -1);
            if (record[0].equals("user")) {
                users.put(record[1], record);
            } else if (record[0].equals("post")) {
                shortcode = record[1];
                posts.put(shortcode, record);
                items.put(shortcode, new ArrayList<>());
            } else if (record[0].equals("item") && shortcode != null) {
                items.get(shortcode).add(record);
            } else {
                throw new IllegalArgumentException("Not a record of " + args[1] + ": " + line);
            }
        }
        mediaDir = Paths.get(args[2]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", InstagramServer::serve);
        server.start();
        System.out.println("Instagram stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String origin = "http://" + (host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", ""))
                + ":" + exchange.getLocalAddress().getPort();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length == 2 && parts[0].equals("p") && posts.containsKey(parts[1])) {
            page(exchange, "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":"
                    + media(parts[1], origin) + "}}]}}");
        } else if (parts.length == 1 && users.containsKey(parts[0])) {
            String[] user = users.get(parts[0]);
            page(exchange, "{\"entry_data\":{\"ProfilePage\":[{\"graphql\":{\"user\":{\"username\":"
                    + quote(user[1]) + ",\"profile_pic_url\":" + quote(url(user[2], origin))
                    + ",\"profile_pic_url_hd\":" + quote(url(user[3], origin)) + "}}}]}}");
        } else if (parts.length == 2 && parts[0].equals("media")
                && Files.isRegularFile(mediaDir.resolve(parts[1]).normalize())
                && mediaDir.resolve(parts[1]).normalize().startsWith(mediaDir)) {
            Path file = mediaDir.resolve(parts[1]).normalize();
            String type = Files.probeContentType(file);
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/html; charset=utf-8",
                    "<html><body><h1>Page not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String media(String shortcode, String origin) {
        String[] post = posts.get(shortcode);
        String[] owner = users.getOrDefault(post[2], new String[]{"user", post[2], "", ""});
        List<String[]> postItems = items.get(shortcode);
        StringBuilder json = new StringBuilder("{\"shortcode\":").append(quote(shortcode))
                .append(",\"owner\":{\"username\":").append(quote(owner[1]))
                .append(",\"profile_pic_url\":").append(quote(url(owner[2], origin))).append("}")
                .append(",\"edge_media_to_caption\":{\"edges\":[")
                .append(post[3].isEmpty() ? "" : "{\"node\":{\"text\":" + quote(post[3]) + "}}")
                .append("]}");
        if (!postItems.isEmpty()) {
            json.append(",").append(item(postItems.get(0), origin));
        }
        if (postItems.size() > 1) {
            json.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < postItems.size(); i++) {
                json.append(i == 0 ? "" : ",").append("{\"node\":{").append(item(postItems.get(i), origin)).append("}}");
            }
            json.append("]}");
        }
        return json.append("}").toString();
    }

    private static String item(String[] item, String origin) {
        boolean isVideo = Boolean.parseBoolean(item[1]);
        return "\"is_video\":" + isVideo + ",\"display_url\":" + quote(url(item[2], origin))
                + (isVideo ? ",\"video_url\":" + quote(url(item[3], origin)) : "");
    }

    private static String url(String url, String origin) {
        return url.startsWith("/") ? origin + url : url;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void page(HttpExchange exchange, String sharedData) throws IOException {
        String html = "<!DOCTYPE html><html><head><title>Instagram</title></head><body>"
                + "<script type=\"text/javascript\">window._sharedData = " + sharedData + ";</script>"
                + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
