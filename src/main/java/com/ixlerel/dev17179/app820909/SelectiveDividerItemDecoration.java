/*
 * Lays out and draws dividers in a RecyclerView with a LinearLayoutManager, plus extra spacing at
 * the start and end of the list. The constructor reads the theme's list divider and a padding
 * dimension. getItemOffsets reserves room for the padding and for a divider. onDraw paints each
 * divider into the gap in front of its item. Both use isDividerVisible, so space and drawing
 * follow the same per-item decision.
 */
package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider above an item only when its view holder, through Selectable, asks for one.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme drawable from android.R.attr.listDivider; its intrinsic height or width sets the
     * divider's thickness.
     */
    private Drawable divider;
    private int orientation;
    private int padding;
    /**
     * Gap added beside every divider, on top of the divider's own size; padding starts equal to
     * it.
     */
    private int defaultPadding;
    /**
     * When true, position 1 rather than 0 counts as the first content item for the leading
     * padding.
     */
    private boolean hasHeader;
    /**
     * Holders that don't implement Selectable get a divider only when this is true; false unless
     * set.
     */
    private boolean showDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The drawable is read before the orientation check, so an invalid orientation still
        // recycles the TypedArray first.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    /**
     * Holders that implement Selectable decide for themselves; all other holders fall back to
     * showDefault.
     */
    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder child = parent.getChildViewHolder(view);
        if (child instanceof Selectable) {
            return ((Selectable) child).isSelectable();
        }
        return showDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Uses the layout position, so offsets match where the item is being placed now, not its
        // adapter position.
        int position = parent.getChildLayoutPosition(view);
        int moreTop = 0;
        int moreBottom = 0;
        // With the header on and 5 items, position 1 gets moreTop and position 4 gets moreBottom.
        // If the list has only 2 items, position 1 takes the first branch and gets no bottom
        // padding.
        if (position == (hasHeader ? 1 : 0)) {
            moreTop = padding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            moreBottom = padding;
        }
        // Position 0 never gets a divider, even if its holder asks for one.
        if(position > 0 && isDividerVisible(view, parent)) {
            // With a 2 px divider and 16 px padding, the first content item reserves 2 + 16 + 16 =
            // 34 px before it.
            int extraOffset = moreTop + defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + extraOffset, 0, moreBottom);
            } else {
                // In horizontal mode, the "top" padding becomes the left inset and the "bottom"
                // padding becomes the right inset.
                outRect.set(divider.getIntrinsicWidth() + extraOffset, 0, moreBottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, moreTop, 0, moreBottom);
            } else {
                outRect.set(moreTop, 0, moreBottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int offset = divider.getIntrinsicHeight();
            // Like getItemOffsets, position 0 gets no divider, whichever child is attached first.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) == 0 || !isDividerVisible(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5 before truncating rounds non-negative translations to the nearest
                // pixel, so dividers follow items during animations.
                final int translation = (int) (child.getTranslationY() + 0.5f);
                // The divider sits right against the item's margin edge. For a child with top 100,
                // no margin and a 2 px divider, the bounds are 98 to 100, and any extra padding
                // lies above it.
                final int top = child.getTop() - params.topMargin - offset + translation;
                final int bottom = top + offset;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int offset = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) == 0 || !isDividerVisible(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translation = (int) (child.getTranslationX() + 0.5f);
                final int left = child.getLeft() - params.leftMargin - offset + translation;
                final int right = left + offset;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that want a divider drawn before them when isSelectable returns
     * true.
     */
    public interface Selectable {
        boolean isSelectable();
    }
}
