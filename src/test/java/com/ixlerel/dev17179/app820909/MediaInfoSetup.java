package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The host's part, not the app's: gives Robolectric's ShadowMediaPlayer, which stands in for the
 * device's decoder, media info for the app's sources. An asset descriptor is known by its offset
 * in the resource package, so every openFd of the same asset finds the same info.
 */
public final class MediaInfoSetup {

    /** Duration of a live stream, which never ends. */
    public static final int LIVE = -1;

    private MediaInfoSetup() {
    }

    /** Every asset at the top of assets/ lasts duration ms and is prepared after delay ms. */
    public static void assets(Context context, int duration, int delay) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : context.getAssets().list("")) {
            AssetFileDescriptor descriptor;
            try {
                descriptor = context.getAssets().openFd(name);
            } catch (IOException e) {
                continue; // a folder
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()), info(duration, delay));
            descriptor.close();
        }
    }

    /** A file or http(s) address lasts duration ms (LIVE for a stream) and is prepared after delay ms. */
    public static void url(String url, int duration, int delay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info(duration, delay));
    }

    private static ShadowMediaPlayer.MediaInfo info(int duration, int delay) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, delay);
        if (duration == LIVE) {
            // The player completes when no event lies ahead; a last, empty one keeps a stream going.
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        }
        return info;
    }
}
