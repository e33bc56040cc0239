package com.ixlerel.dev17179.app820909;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, reporting progress to a ProgressListener that can
 * also cancel the download.
 */
public class DownloadHelper {

    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long downloadedBytes);

        int getBufferSize();
    }

    /**
     * Refuses a response whose MIME type is in unacceptableMimeTypes, and any HTTP error. A
     * cancelled or failed download leaves no file behind.
     */
    static void download(String url, File dst, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                int filled = 0;
                int read = 0;
                while (!cancelled && read >= 0) {
                    // Fills the whole buffer before reporting, so progress comes once a buffer.
                    read = in.read(buffer, filled, buffer.length - filled);
                    if (read > 0) {
                        filled += read;
                    }
                    if (filled == buffer.length || (read < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        done += filled;
                        filled = 0;
                        cancelled = listener.onProgress(done);
                    }
                }
            } catch (IOException e) {
                dst.delete();
                throw e;
            }
            if (cancelled) {
                dst.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
