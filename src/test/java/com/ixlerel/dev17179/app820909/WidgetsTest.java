/*
 * Exercises the app's custom views and helpers in Robolectric the way a layout or RecyclerView
 * drives them. SlidingPanel gets its fade callback directly. The audio_main recycler is checked
 * for dropping its adapter when removed from its parent. ColumnGridLayoutManager's span is checked
 * after attaching at a fixed width. SelectiveDividerItemDecoration's offsets and drawing are
 * checked against the local four-row Adapter. The manifest's Glide module is parsed and its
 * options are captured on a builder.
 */
package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The controls, each used the way a layout or RecyclerView uses it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Rows whose holders say whether they want a divider: every row but position 2. */
    static class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        /**
         * The holder answers the decoration's Selectable check from its position in the adapter.
         */
        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
            Holder(View v) {
                super(v);
            }

            @Override
            public boolean isSelectable() {
                // Only position 2 opts out; an unbound holder reports NO_POSITION (-1), which also
                // counts as selectable.
                return getAdapterPosition() != 2;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            // Fixed 40 px rows, so all four rows plus their decorations fit in the 1000 px tall
            // frame that show uses.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private static RecyclerView show(AppCompatActivity activity, RecyclerView rv, int width) {
        activity.setContentView(rv, new FrameLayout.LayoutParams(width, 1000));
        // Idling the main looper runs the pending measure and layout, so positions, spans and
        // offsets are settled before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        SlidingPanel panel = (SlidingPanel) activity.getLayoutInflater().inflate(R.layout.music_controls, null);
        android.view.animation.Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        fade.setAnimationListener(panel.animationListener);
        // The callback is invoked by hand, so no animation has to run; the assertion checks only
        // what the panel does when the fade ends.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.setContentView(R.layout.audio_main);
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        Adapter adapter = new Adapter();
        rv.setAdapter(adapter);
        assertSame(adapter, rv.getAdapter());
        ((ViewGroup) rv.getParent()).removeView(rv);
        assertNull(rv.getAdapter());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnGridSpanFollowsTheMeasuredWidth() {
        // Reference width is 1080 px here; two columns at 1600 px are too wide, three fit best.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        RecyclerView rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        rv.setLayoutManager(manager);
        show(activity, rv, 1600);
        assertEquals(3, manager.getSpanCount());
        // Attached again, it starts from its own minimum of 2, not from the 3 it computed.
        activity.setContentView(new FrameLayout(activity));
        show(activity, rv, 1600);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividerOffsetsOnlyForRowsWhoseHolderAsks() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        RecyclerView rv = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        rv.setLayoutManager(manager);
        rv.setAdapter(new Adapter());
        // Vertical orientation, so the decoration adds top and bottom offsets.
        rv.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        show(activity, rv, 500);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The divider height is read from the theme's listDivider, so the expected offsets follow
        // whatever drawable the theme supplies.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Position 0 is the header; 1 is the first item; 2 says no; 3 is the last item.
        assertEquals(0, manager.getTopDecorationHeight(manager.findViewByPosition(0)));
        // The first item gets the divider plus padding above and below it; with, say, a 2 px
        // divider and 16 px padding, that is 2 + 16 + 16 = 34.
        assertEquals(divider + pad + pad, manager.getTopDecorationHeight(manager.findViewByPosition(1)));
        assertEquals(0, manager.getTopDecorationHeight(manager.findViewByPosition(2)));
        // The last item gets the divider and one padding on top (18 in that example) and one
        // padding below it, checked next.
        assertEquals(divider + pad, manager.getTopDecorationHeight(manager.findViewByPosition(3)));
        assertEquals(pad, manager.getBottomDecorationHeight(manager.findViewByPosition(3)));
        // The divider is drawn in the gap just above the row, and the row itself stays clear.
        Bitmap bitmap = Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels, so alpha values can be
        // sampled.
        rv.draw(new Canvas(bitmap));
        int top = manager.findViewByPosition(3).getTop();
        // One pixel above row 3's top lies in its decoration gap, where the divider was painted.
        assertNotEquals(0, Color.alpha(bitmap.getPixel(250, top - 1)));
        // The row's own first pixel row is transparent, because the plain View has no background
        // and the divider stays outside it.
        assertEquals(0, Color.alpha(bitmap.getPixel(250, top)));
    }

    @Test
    public void glideReadsTheManifestModuleAndItsOptionsReachTheBuilder() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // ManifestParser builds the GlideModule instances declared in the manifest's meta-data;
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        // A one-element array lets the anonymous builder below record the value, since it can
        // capture only effectively final locals.
        final DecodeFormat[] seen = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                seen[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        // applyOptions runs against the recording builder, so seen holds the last format the
        // module passed to setDecodeFormat.
        modules.get(0).applyOptions(activity, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, seen[0]);
    }
}
