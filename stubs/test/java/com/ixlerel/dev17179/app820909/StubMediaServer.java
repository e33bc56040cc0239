package com.ixlerel.dev17179.app820909;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote audio server and podcast host that the screens' REMOTE and FEED
 * tracks point at. Serves the audio files of one folder at /NAME and an RSS feed of them, with
 * enclosure URLs, at /feed.xml, on 127.0.0.1. More endpoints are added with
 * {@link #createContext}. Run by tests, or by hand: {@code StubMediaServer FOLDER [PORT]}
 * (port 8765 by default, the one the Radio and Podcasts screen's track arrays name).
 */
public class StubMediaServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File folder;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts serving folder on 127.0.0.1:port; port 0 takes a free one. */
    public StubMediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/", this::serveFile);
        new LiveStream(this::audioFiles, 32).register(this);
        // A live stream holds its handler thread for as long as the listener stays.
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StubMediaServer server = new StubMediaServer(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " at " + server.getBaseUrl() + "/ (feed: /feed.xml)");
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an endpoint, for example a live stream. */
    public void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            case "wav":
                return "audio/wav";
            default:
                return null;
        }
    }

    private List<File> audioFiles() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && contentType(file.getName()) != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile() || contentType(name) == null) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else {
            send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Stub podcast</title>\n");
        for (File file : audioFiles()) {
            String name = file.getName();
            String url = getBaseUrl() + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            xml.append("<item><title>").append(escape(name.substring(0, name.lastIndexOf('.'))))
                    .append("</title><description>").append(escape(name + ", " + file.length() + " bytes"))
                    .append("</description><enclosure url=\"").append(escape(url))
                    .append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(name)).append("\"/></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString().getBytes("UTF-8"));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
