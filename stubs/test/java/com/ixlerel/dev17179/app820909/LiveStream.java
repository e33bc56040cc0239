package com.ixlerel.dev17179.app820909;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stands in for an internet radio server of the SHOUTcast kind, for the screens' STREAM tracks.
 * At /stream it plays the first audio file of the stub's folder over and over, in real time, to
 * each listener; at /7.html it gives the server's status page, one line in the page's body:
 * "current,status,peak,max,unique,bitrate,title". Current and unique listeners count the open
 * /stream connections and their distinct client addresses, peak is the most there have been at
 * once, max is the configured limit, status is 1 while there is a file to play, bitrate (kbps)
 * comes from the file's header and the title is the file's name without its extension.
 */
public class LiveStream {

    private final Callable<List<File>> files;
    private final int maxListeners;
    private final Map<HttpExchange, String> listeners = new IdentityHashMap<>();
    private int peakListeners;

    public LiveStream(Callable<List<File>> files, int maxListeners) {
        this.files = files;
        this.maxListeners = maxListeners;
    }

    /** Adds /stream and /7.html to the server. */
    public void register(StubMediaServer server) {
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    private File source() throws IOException {
        try {
            List<File> list = files.call();
            return list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = source();
        synchronized (this) {
            if (file == null || listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(file == null ? 404 : 503, -1);
                exchange.close();
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            // A tenth of a second of audio at a time; a file without a known bitrate goes at 128 kbps.
            int kbps = bitrate(audio) > 0 ? bitrate(audio) : 128;
            int chunk = kbps * 1000 / 8 / 10;
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                for (int offset = 0; offset < audio.length; offset += chunk) {
                    out.write(audio, offset, Math.min(chunk, audio.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        File file = source();
        byte[] audio = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        String title = file == null ? "" : file.getName().replaceFirst("\\.[^.]*$", "");
        String line;
        synchronized (this) {
            line = listeners.size() + "," + (file == null ? 0 : 1) + "," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners.values()).size() + "," + bitrate(audio) + "," + title;
        }
        byte[] body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /**
     * Bitrate in kbps from the file's header: WAV byte rate, Ogg Vorbis nominal bitrate, or the first
     * MPEG layer III frame; 0 when none is found.
     */
    static int bitrate(byte[] audio) {
        ByteBuffer buffer = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        String head = new String(audio, 0, Math.min(audio.length, 4096), StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF") && audio.length >= 32) {
            return buffer.getInt(28) * 8 / 1000;
        }
        int vorbis = head.indexOf("\u0001vorbis");
        if (head.startsWith("OggS") && vorbis >= 0 && audio.length >= vorbis + 24) {
            return buffer.getInt(vorbis + 20) / 1000;
        }
        int start = head.startsWith("ID3") && audio.length >= 10
                ? 10 + ((audio[6] & 0x7f) << 21 | (audio[7] & 0x7f) << 14 | (audio[8] & 0x7f) << 7 | audio[9] & 0x7f) : 0;
        for (int i = start; i + 2 < audio.length; i++) {
            int index = (audio[i + 2] & 0xf0) >> 4;
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe6) == 0xe2 && index > 0 && index < 15) {
                return ((audio[i + 1] & 0x18) == 0x18 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
            }
        }
        return 0;
    }
}
