/*
 * Stand-in for the notes server that the Most saved tab reads; the real one can't be had here.
 * Start it with: java stubs/NotesServer.java PORT (0 takes a free port; the port is printed).
 *
 * POST /notes with a JSON object (musicallyUrl, thumbNailImageUrl, VideoURL, Caption, Username)
 * stores it under a new _id and answers the stored note.
 * GET /notesLimit?pageNo=N&size=M answers page N (counting from 1) of the stored notes, oldest
 * first, as a JSON array, and [] past the end. Notes are kept in memory while it runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotesServer {
    private static final List<String> notes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/notes", NotesServer::addNote);
        server.createContext("/notesLimit", NotesServer::page);
        server.start();
        System.out.println("Notes stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void addNote(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST a note here\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!body.startsWith("{") || !body.endsWith("}")) {
            send(exchange, 400, "{\"error\":\"a note is a JSON object\"}");
            return;
        }
        String fields = body.substring(1, body.length() - 1).trim();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        String note = "{\"_id\":\"" + id + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
        synchronized (notes) {
            notes.add(note);
        }
        send(exchange, 200, note);
    }

    private static void page(HttpExchange exchange) throws IOException {
        int pageNo = 0;
        int size = 0;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            try {
                if (keyValue[0].equals("pageNo")) {
                    pageNo = Integer.parseInt(keyValue[1]);
                } else if (keyValue[0].equals("size")) {
                    size = Integer.parseInt(keyValue[1]);
                }
            } catch (RuntimeException e) {
                break;
            }
        }
        if (pageNo < 1 || size < 1) {
            send(exchange, 400, "{\"error\":\"pageNo and size are whole numbers from 1\"}");
            return;
        }
        String page;
        synchronized (notes) {
            long from = (long) (pageNo - 1) * size;
            List<String> onPage = from >= notes.size() ? new ArrayList<>()
                    : notes.subList((int) from, (int) Math.min(from + size, notes.size()));
            page = "[" + String.join(",", onPage) + "]";
        }
        send(exchange, 200, page);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
