/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, then PROGRESS updates, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and hands them to downloadFile, which
 * resolves the target file, holds a Wi-Fi lock and passes the transfer to DownloadHelper with a
 * DownloadProgressListener. Cancel requests are matched in onStartCommand on the main thread
 * against the sourceUrl and timestamp of the current job. They take effect through the cancelled
 * flags of the service and the listener. Broadcasts copy the extras of the triggering intent and
 * add the source URL.
 */
package com.ixlerel.dev17179.app820909;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService{


    /**
     * Set by a matching cancel or by onDestroy and read by onHandleIntent after the download
     * returns; volatile because the writer and the reader run on different threads.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URL of the job the worker thread is handling, written in onHandleIntent and
     * compared in onStartCommand against incoming cancel requests.
     */
    private volatile long timestamp;
    private volatile String sourceUrl;

    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download; a cancel or onDestroy sets its flag so that its next
     * onProgress call returns true.
     */
    DownloadProgressListener progressListener;

    public FileDownloader(){
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or when it already exists and overwrite is false.
     * Returns null when an argument is null or an IOException occurs, broadcasting ERROR in that
     * last case. A null guessed filename throws IllegalArgumentException before the try, so no
     * broadcast is sent for it.
     */
    private File downloadFile(String sourceUrl, String destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent){

        File dst = null;
        if(sourceUrl != null && destination != null){//intent extras are valid
            dst = new File(destination);
            if(dst.isDirectory()){//destination is directory, extract filename from url
                String filename = URLUtil.guessFileName(sourceUrl, null, null);
                if(filename == null){
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dst = new File(dst, filename);
            }

            // Without overwrite, an existing file counts as already downloaded and is returned
            // with no network access and no broadcast.
            if(!overwrite && dst.exists()){
                return dst;
            }
        }else{
            return null;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try{
            if(wifiLock != null){
                // Not reference counted, so the single release in finally frees the lock whatever
                // happened during acquire.
                wifiLock.setReferenceCounted(false);
                try{
                    wifiLock.acquire();
                }catch(UnsupportedOperationException e){
                    e.printStackTrace();
                }
            }

            final String to = dst.getAbsolutePath();

            Intent dIntent = new Intent();
            dIntent.setAction("com.ixlerel.dev17179.app820909.FileDownloader.broadcast.DOWNLOADING");
            dIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null){//copy extras arrived
                dIntent.putExtras(intent.getExtras());
            }
            // Put after the copied extras so these values replace any caller extras with the same
            // keys.
            dIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", sourceUrl);
            dIntent.putExtra("com.ixlerel.dev17179.app820909.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(dIntent);

            progressListener = new DownloadProgressListener(sourceUrl, new Intent(intent));//separate copy
            // An IOException thrown here is caught below, broadcast as ERROR, and the method
            // returns null.
            DownloadHelper.download(sourceUrl, dst, acceptHeader, unacceptableMimeTypes, progressListener);

            return dst;
        }catch (IOException e){
            e.printStackTrace();
            broadcastError(sourceUrl, e.getMessage(), intent);
        }finally{
            if(wifiLock != null){
                // Release only when held, since acquire may have thrown and left the lock free.
                if(wifiLock.isHeld()){
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Turns DownloadHelper progress callbacks into PROGRESS broadcasts and hands the cancel signal
     * back as the return value of onProgress.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressListener{
        private long totalBytes;
        private String url;
        private Intent intent;

        /**
         * Set from the main thread by onDestroy or by a matching cancel request.
         */
        boolean cancelled;

        DownloadProgressListener(String sourceUrl, Intent intent){
            this.url = sourceUrl;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long v){
            this.totalBytes = v;
        }

        @Override
        public final boolean onProgress(long downloadedBytes){
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if(!cancelled){
                Intent upIntent = new Intent();
                upIntent.setAction("com.ixlerel.dev17179.app820909.FileDownloader.broadcast.PROGRESS");
                upIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null){//copy extras arrived
                    upIntent.putExtras(intent.getExtras());
                }
                upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", url);
                upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.PROGRESS_BYTES", downloadedBytes);
                // Stays 0 until setTotalBytes has been called.
                upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(upIntent);
            }

            return cancelled;
        }

        @Override
        public final int getBufferSize(){
            // Five percent of the total, but never under 2097152: for 100,000,000 total bytes this
            // gives 5,000,000, while for 10,000,000 bytes 5% is 500,000, so 2097152 is used; an
            // unknown total of 0 also gives 2097152.
            return Math.max((int)(0.05*totalBytes), 2097152);
        }
    }

    private void broadcastCancelled(String sourceUrl, Intent intent){
        Intent upIntent = new Intent();
        upIntent.setAction("com.ixlerel.dev17179.app820909.FileDownloader.broadcast.CANCELLED");
        upIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null){//copy extras arrived
            upIntent.putExtras(intent.getExtras());
        }
        upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", sourceUrl);
        broadcastManager.sendBroadcast(upIntent);
    }

    /**
     * Sent both for missing parameters and for an IOException; message may be null when the
     * exception carries none.
     */
    private void broadcastError(String sourceUrl, String message, Intent intent){
        Intent upIntent = new Intent();
        upIntent.setAction("com.ixlerel.dev17179.app820909.FileDownloader.broadcast.ERROR");
        upIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null){//copy extras arrived
            upIntent.putExtras(intent.getExtras());
        }
        upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", sourceUrl);
        upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(upIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set here because onCreate runs before any start command or download, so every broadcast
        // path can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A download still running on the worker thread sees the listener flag at its next
        // onProgress call.
        cancelled = true;
        if(progressListener != null){
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        // A CANCEL is handled in onStartCommand. It is queued only so that the service stops in
        // turn, and never becomes a download.
        if("com.ixlerel.dev17179.app820909.FileDownloader.action.CANCEL".equals(intent.getAction())){
            return;
        }
        // Kept in the volatile fields so onStartCommand can match cancels against this job; a
        // timestamp of 0 means the request gave none.
        sourceUrl = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev17179.app820909.extra.TIMESTAMP", 0L);
        String output = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev17179.app820909.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so without this extra an existing file is downloaded again and
        // replaced.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev17179.app820909.extra.OVERWRITE", true);

        if(sourceUrl == null || output == null){
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }else{
            File result = downloadFile(sourceUrl, output, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes precedence over a returned file. A null result that is not a
            // cancel sends nothing here, because null arguments were ruled out above and
            // downloadFile has already broadcast ERROR for an IOException.
            if(cancelled){
                broadcastCancelled(sourceUrl, intent);
            }else if(result != null){
                String from = sourceUrl;
                String destination = result.getAbsolutePath();
                Intent upIntent = new Intent();
                upIntent.setAction("com.ixlerel.dev17179.app820909.FileDownloader.broadcast.DOWNLOADED");
                upIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null){//copy extras arrived
                    upIntent.putExtras(intent.getExtras());
                }
                upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", from);
                upIntent.putExtra("com.ixlerel.dev17179.app820909.extra.TO_PATH", destination);
                broadcastManager.sendBroadcast(upIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            final String action = intent.getAction();
            if(action != null){
                if(action.equals("com.ixlerel.dev17179.app820909.FileDownloader.action.CANCEL")){
                    final String sourceUrl = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI");
                    final long ts = intent.getLongExtra("com.ixlerel.dev17179.app820909.extra.TIMESTAMP", 0L);
                    // A cancel is not older than the current job: with a job timestamp of 1000, a
                    // cancel with 900 is ignored while 1000 or 1200 is accepted; 0 on either side
                    // skips the check.
                    final boolean acceptable = (ts == 0L || timestamp == 0L || ts >= timestamp);

                    // A cancel without FROM_URI stops whatever is running. One with a URL must
                    // equal the current job's URL and pass the timestamp check, and an empty URL
                    // never matches.
                    if(sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl) && acceptable)){
                        cancelled = true;
                        if(progressListener != null){
                            progressListener.cancelled = true;
                        }

                        broadcastCancelled(this.sourceUrl, intent);

                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
