package com.ixlerel.dev17179.app820909;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its uri, into a TrackInfo (null when the file
 * cannot be read).
 */
public class HttpMetadataTask extends MetadataTask<String> {

    public HttpMetadataTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }
}
