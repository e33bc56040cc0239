/*
 * Runs the two fetch tasks the screens use, AssetMetadataTask for a bundled track's tags and
 * ResultCallbacks for a stream's status page, with AsyncTask work sent to a paused executor so
 * each test decides when background work and main-thread delivery happen. Every task reports
 * through one shared callback that records calls and results in order. A stub media server or a
 * plain JDK HTTP server supplies the pages, and the static parse method is also checked on its own
 * against the status-page format.
 */
package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info fetches run as the screens run them: task built with a callback, executed, and the
 * callback answered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Holds the WAV file the stub server streams; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Background work queued here runs only when finish calls runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> calls = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /**
     * Set only by the stream test, so tearDown stops it only when present.
     */
    private StubMediaServer server;

    /** The screens' callback: records the start and the result. */
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void pending() {
            calls.add("pending");
        }

        @Override
        public void success(Object result) {
            calls.add("success");
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        // Sends AsyncTask background work to the paused executor, so nothing runs until a test
        // calls finish.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        background.shutdown();
    }

    /**
     * Order matters: the background step runs first and posts its result to the main looper, then
     * idling the looper delivers it to the callback.
     */
    private void finish() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackTagsEndInSuccess() throws Exception {
        // The first track file of the bundled-track screen's list serves as the asset.
        String file = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audioplayer_1594086815_31b9dffac2_track_files)[0];
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(file);
        // Registers an artist tag for this descriptor's data source; no album is registered, so
        // album comes back null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");

        new AssetMetadataTask(callback).execute(new AssetFileDescriptor[]{descriptor});
        finish();

        // pending is recorded before the background work and success after it.
        assertEquals("[pending, success]", calls.toString());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone maker", info.artist);
        assertNull(info.album);
    }

    @Test
    public void streamGetsTheFiguresOfItsStatusPage() throws Exception {
        // 8000 samples a second of 8-bit mono: 64 kbps.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header, then 8000 one-byte samples: RIFF size 36 plus data, a 16-byte fmt
        // chunk, PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000);
        // The file name without its extension is expected as the stream title.
        Files.write(new File(temp.getRoot(), "Night, live.wav").toPath(), wav.array());
        server = new StubMediaServer(temp.getRoot(), 0);
        String uri = server.getBaseUrl() + "/stream";
        // A listener stays connected and has read data while the fetch runs, so the page counts
        // one current, unique and peak listener.
        try (InputStream listener = new URL(uri).openStream()) {
            assertTrue(listener.read() >= 0);

            new ResultCallbacks(callback).execute(uri);
            finish();
        }

        LoadedResult result = (LoadedResult) results.get(0);
        assertEquals(1, result.onlineStatus);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(32, result.maxListeners);
        // 8000 bytes a second times 8 bits, divided by 1000, gives 64 kbps.
        assertEquals(64, result.bitrate);
        assertEquals("Night, live", result.getStreamTitle());
    }

    @Test
    public void unreadableStatusPageEndsEmptyWithTheErrorCode() throws Exception {
        final List<String> errors = new ArrayList<>();
        ResultCallbacks.ResultListener listener = new ResultCallbacks.ResultListener() {
            @Override
            public void onResult(LoadedResult result) {
                errors.add("result");
            }

            @Override
            public void onError(String uri, int code) {
                errors.add(uri + " " + code);
            }
        };
        // Binding port 0 and closing at once leaves a port with nothing listening, so connecting
        // to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closedPort + "/stream";
        // Answers every path with an ordinary page that has no status values in its body.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String notShoutcast = "http://127.0.0.1:" + web.getAddress().getPort() + "/live";
        try {
            new ResultCallbacks(callback, listener).execute(down);
            new ResultCallbacks(callback, listener).execute(notShoutcast);
            finish();
        } finally {
            web.stop(0);
        }

        // A failed connection is reported as -1 and an unreadable page as -3, each with its
        // address.
        assertEquals("[" + down + " -1, " + notShoutcast + " -3]", errors.toString());
        assertEquals(2, results.size());
        // Both failures still end in success, with the one shared empty result, checked by
        // identity.
        assertSame(LoadedResult.empty(), results.get(0));
        assertSame(LoadedResult.empty(), results.get(1));
    }

    @Test
    public void cancelledFetchDeliversNoResult() throws Exception {
        ResultCallbacks task = new ResultCallbacks(callback);
        task.execute("http://127.0.0.1:9/stream");
        // Cancelled before finish runs, so pending is recorded but success never is.
        task.cancel(true);
        finish();

        assertEquals("[pending]", calls.toString());
    }

    @Test
    public void statusPageParsingRules() {
        // The body holds comma-separated values in the order current listeners, online status,
        // peak, max, unique, bitrate, then the title.
        LoadedResult result = ResultCallbacks.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,50,2,128,Band - Song, live</body></html>");
        assertEquals("3 1 7 50 2 128", result.currentListeners + " " + result.onlineStatus + " " + result.peakListeners
                + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
        // The title may hold commas, and may be empty.
        assertEquals("Band - Song, live", result.getStreamTitle());
        assertEquals("", ResultCallbacks.parse("<body>0,0,0,32,0,0,</body>").getStreamTitle());
        // Fewer than seven values, a value that is not a number, or no body: not a status page.
        assertNull(ResultCallbacks.parse("<body>3,1,7,50,2,128</body>"));
        assertNull(ResultCallbacks.parse("<body>3,1,seven,50,2,128,Song</body>"));
        assertNull(ResultCallbacks.parse("3,1,7,50,2,128,Song"));
    }
}
