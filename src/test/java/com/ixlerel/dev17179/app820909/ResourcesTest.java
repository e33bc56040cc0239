package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The resources the screens load, used the way the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static void assertViews(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(root.findViewById(id)));
        }
    }

    @Test
    public void screenLayoutsInflateWithTheViewTypesTheCodeCasts() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.setContentView(R.layout.audio_main);
        assertViews(activity.getWindow().getDecorView(), DetachingRecyclerView.class, R.id.recycler);
        assertViews(activity.getWindow().getDecorView(), LinearLayout.class, R.id.contentAdLayout);
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(-1);
        stub.inflate();
        View controls = activity.findViewById(R.id.music_controls);
        assertTrue(controls instanceof SlidingPanel);
        assertViews(controls, ImageButton.class, R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat);
        assertViews(controls, TextView.class, R.id.track_title, R.id.time_current, R.id.time_total);
        assertViews(controls, SeekBar.class, R.id.seekbar);
        assertEquals(View.GONE, controls.findViewById(R.id.pause).getVisibility());

        View info = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
        assertViews(info, ScrollView.class, R.id.scrollview);
        assertViews(info, TextView.class, R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text);
        assertViews(info, View.class, R.id.artist_heading, R.id.artist_line, R.id.album_heading,
                R.id.album_line, R.id.year_heading, R.id.year_line, R.id.shoutcast_heading,
                R.id.shoutcast_line, R.id.description_heading, R.id.description_line);

        for (int row : new int[]{R.layout.audio_list_row_audioplayer_1594086815_31b9dffac2,
                R.layout.audio_list_row_audioplayer_1594086816_bdd4502f9f}) {
            assertNotNull(LayoutInflater.from(activity).inflate(row, null));
        }
    }

    @Test
    public void optionsMenuHasCollapsibleRefreshAndSingleChoiceModes() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        assertTrue(((MenuItemImpl) refresh).hasCollapsibleActionView());

        MenuItem single = menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single);
        single.setChecked(true);
        menu.findItem(R.id.repeat_mode_all).setChecked(true);
        assertTrue(!single.isChecked() && !menu.findItem(R.id.repeat_mode_off).isChecked());
        MenuItem on = menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on);
        on.setChecked(true);
        menu.findItem(R.id.shuffle_mode_off).setChecked(true);
        assertTrue(!on.isChecked());
    }

    @Test
    public void trackArraysAreParallelAndAssetsOpenUncompressed() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Resources res = activity.getResources();
        int[][] screens = {
                {R.array.Audioplayer_1594086815_31b9dffac2_track_files, R.array.Audioplayer_1594086815_31b9dffac2_track_titles,
                        R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions, R.array.Audioplayer_1594086815_31b9dffac2_track_types},
                {R.array.Audioplayer_1594086816_bdd4502f9f_track_files, R.array.Audioplayer_1594086816_bdd4502f9f_track_titles,
                        R.array.Audioplayer_1594086816_bdd4502f9f_track_descriptions, R.array.Audioplayer_1594086816_bdd4502f9f_track_types}};
        List<String> kinds = Arrays.asList("ASSET", "STREAM", "FEED");
        for (int[] ids : screens) {
            String[] files = res.getStringArray(ids[0]);
            String[] types = res.getStringArray(ids[3]);
            assertEquals(files.length, res.getStringArray(ids[1]).length);
            assertEquals(files.length, res.getStringArray(ids[2]).length);
            assertEquals(files.length, types.length);
            for (int i = 0; i < files.length; i++) {
                assertTrue(types[i], kinds.contains(types[i]));
                if ("ASSET".equals(types[i])) {
                    // openFd only works on assets that aapt stored uncompressed, as the players need.
                    AssetFileDescriptor fd = activity.getAssets().openFd(files[i]);
                    assertTrue(fd.getLength() > 1000);
                } else {
                    assertTrue(files[i], files[i].startsWith("http://127.0.0.1:"));
                }
            }
        }
        assertEquals(0, res.getStringArray(R.array.activity_000_classes).length);
        assertEquals("Listeners: 3 (2 unique)", activity.getString(R.string.metadata_current_listeners, 3, 2));
    }
}
