package com.ixlerel.dev17179.app820909;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live-stream status task: reads the status page "/7.html" on the stream's server (the same scheme,
 * host and port as the stream uri) into a LoadedResult. The page's body is one line
 * "current,status,peak,max,unique,bitrate,title". A stream whose page cannot be read gives
 * LoadedResult.empty(), and the listener, if there is one, gets the stream uri with the error
 * code: -1 when no HTTP reply came, -3 when the page is not a status page, else the HTTP code.
 */
public class ResultCallbacks extends MetadataTask<String> {

    /**
     * Hears of each status read and of each stream whose page could not be read; onError is called
     * on the task's thread.
     */
    public interface ResultListener {

        void onResult(LoadedResult result);

        void onError(String uri, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;

    public ResultCallbacks(ResultCallback callback) {
        this(callback, null);
    }

    public ResultCallbacks(ResultCallback callback, ResultListener listener) {
        super(callback);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A server of this kind answers with the audio instead of the page unless the client
            // looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    LoadedResult result = parse(read(connection.getInputStream()));
                    if (result != null) {
                        return result;
                    }
                    code = -3;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -1;
        }
        if (listener != null && !isCancelled()) {
            listener.onError(uris[0], code);
        }
        return LoadedResult.empty();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (listener != null && result != LoadedResult.empty()) {
            listener.onResult((LoadedResult) result);
        }
    }

    /**
     * Reads the page, at most 64 KB of it, since a wrong address may answer with endless audio.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < 65536 && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the text inside the page's body: six whole numbers and the title, which may hold
     * commas. Returns null for any other page.
     */
    static LoadedResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] parts = body.group(1).split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadedResult(values[0], values[1], values[2], values[3], values[4], values[5],
                parts[6].trim());
    }
}
