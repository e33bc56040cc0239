package com.ixlerel.dev17179.app820909;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches: subclasses fetch in doInBackground, and the callback hears of the
 * start and, on the main thread, of the result. A cancelled task delivers no result.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    final ResultCallback callback;

    protected MetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.pending();
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.success(result);
    }
}
