/*
 * Starts every activity that answers a MAIN/LAUNCHER intent in the app's own package, each in its
 * own AppHost, and prints the visible rows and the now-playing fields twice: once after launch and
 * once after tapping the first row. The host is closed in the finally block, so a screen that
 * throws does not leave its host open while the next screen starts.
 */
package com.ixlerel.dev17179.app820909;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches each launcher activity of the manifest with
 * its MAIN/LAUNCHER intent, as the launcher does, taps the first track and prints what the screen
 * shows. Run: {@code mvn -q test -Dtest=StartExample}
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each screen starts in a fresh process.
            AppHost host = new AppHost();
            try {
                // asSubclass throws if a launcher entry is not an Activity, which fails the whole
                // run.
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume, so its views exist
                // before the first print.
                Activity screen = Robolectric.buildActivity(type, host.launcherIntent(type)).setup().get();
                host.run();
                print(screen, "launched");
                ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
                // The 2000 matches the "2 s later" label in the next print.
                host.play(2000);
                print(screen, "first track tapped, 2 s later");
            } finally {
                host.close();
            }
        }
    }

    private static void print(Activity screen, String when) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The count comes from the adapter, while the loop below reads only the row views that are
        // laid out, which can be fewer.
        System.out.println("== " + screen.getTitle() + " (" + when + "): " + list.getAdapter().getItemCount() + " tracks, the first shown:");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = list.getChildAt(i).findViewById(R.id.row_description);
            // A left compound drawable on the title marks the current track with " > ", the same
            // rule ScreenTestBase.rows uses.
            System.out.println((title.getCompoundDrawables()[0] != null ? " > " : "   ") + title.getText() + " - " + description.getText());
        }
        System.out.println("   now playing: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
