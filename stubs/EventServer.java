/*
 * Stand-in for the event server on the local network that the watchers upload to. It takes
 * POST /api/mobile-otg/upload as multipart/form-data (field "event_id", file field "photos") with
 * the session in the Cookie header, and stores each photo in a folder. Loopback only.
 *
 * Start: java stubs/EventServer.java PORT SESSION_COOKIE EVENT_ID FOLDER
 */
package com.dramevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {
    /** A photo larger than this gets 413. */
    public static final int MAX_PHOTO_BYTES = 50 * 1024 * 1024;

    private final HttpServer server;
    private final String sessionCookie;
    private final String eventId;
    private final Path folder;

    public EventServer(int port, String sessionCookie, String eventId, Path folder) throws IOException {
        this.sessionCookie = sessionCookie;
        this.eventId = eventId;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/mobile-otg/upload", this::upload);
    }

    public static void main(String[] args) throws IOException {
        EventServer server = new EventServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        server.start();
        System.out.println("Event server on http://127.0.0.1:" + server.port() + " for event " + args[2]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || Arrays.stream(cookie.split(";")).map(String::trim).noneMatch(sessionCookie::equals)) {
                answer(exchange, 401, "{\"ok\": false, \"error\": \"not logged in\"}");
            } else {
                store(exchange, body);
            }
        }
    }

    /** Reads the multipart body as ISO-8859-1, which keeps every byte of the photo as one char. */
    private void store(HttpExchange exchange, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            answer(exchange, 400, "{\"ok\": false, \"error\": \"not multipart\"}");
            return;
        }
        String postedEvent = null;
        String fileName = null;
        String photo = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"event_id\"")) {
                postedEvent = content.trim();
            } else if (headers.contains("name=\"photos\"") && file.find()) {
                fileName = file.group(1);
                photo = content;
            }
        }
        if (!eventId.equals(postedEvent)) {
            answer(exchange, 404, "{\"ok\": false, \"error\": \"event not found\"}");
        } else if (photo == null || fileName.isEmpty()) {
            answer(exchange, 400, "{\"ok\": false, \"error\": \"no photo\"}");
        } else if (photo.length() > MAX_PHOTO_BYTES) {
            answer(exchange, 413, "{\"ok\": false, \"error\": \"photo too large\"}");
        } else {
            try {
                // Only the last path element is kept, so a name cannot leave the folder.
                Files.write(folder.resolve(Paths.get(fileName).getFileName()), photo.getBytes(StandardCharsets.ISO_8859_1));
                answer(exchange, 200, "{\"ok\": true, \"safe_to_delete\": true}");
            } catch (IOException e) {
                answer(exchange, 500, "{\"ok\": false, \"error\": \"could not store the photo\"}");
            }
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
