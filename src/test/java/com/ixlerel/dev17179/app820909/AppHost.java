package com.ixlerel.dev17179.app820909;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, not the app's, of running the app in Robolectric as a device would: a fresh
 * process, the stub media server on port 8765 serving the bundled tones (as a feed too), media
 * info for Robolectric's player, the audio service bound to whoever binds it, and each service
 * the app starts run on its intent.
 */
public class AppHost {

    /** How long each track lasts, in ms. */
    public static final int DURATION = 5000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    /** The actions of the services the app started, in order. */
    public final List<String> started = new ArrayList<>();
    private final StubMediaServer server;
    private int startId;

    public AppHost() throws Exception {
        forgetLocalReceivers();
        File tones = new File("src/main/assets");
        String address = "http://127.0.0.1:" + StubMediaServer.DEFAULT_PORT;
        MediaInfoSetup.assets(app, DURATION, 0);
        for (String name : tones.list()) {
            MediaInfoSetup.url(address + "/" + name, DURATION, 0);
        }
        MediaInfoSetup.url(address + "/stream", MediaInfoSetup.LIVE, 0);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        server = new StubMediaServer(tones, StubMediaServer.DEFAULT_PORT);
    }

    /**
     * The intent the launcher starts an activity with.
     */
    public Intent launcherIntent(Class<?> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, activity.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Runs the main thread and the started services until nothing is left to do.
     */
    public void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(intent.getAction());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /**
     * Lets time pass on the main thread, as during playback.
     */
    public void play(int millis) throws Exception {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Ends the process: the server stops and the local receivers go. */
    public void close() throws Exception {
        server.stop();
        forgetLocalReceivers();
    }

    /** A process starts without local receivers. */
    private static void forgetLocalReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
