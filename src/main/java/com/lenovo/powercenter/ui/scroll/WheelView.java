/*
 * Scrolls a one-item wheel by animation and draws it. scroll() starts a Scroller over
 * itemsToScroll item heights and posts a main-looper Runnable that invalidates each frame until
 * the scroller ends; finishScroll then folds the scrolled items into currentItem. onDraw takes the
 * scroller's current Y as a pixel offset and draws the two items it falls between. Each item view
 * comes from the adapter through getItemView, which reuses one cached view. normalize maps any
 * index into the adapter's range, wrapping when cyclic and clamping otherwise, and a non-zero
 * itemsToScroll marks a scroll in progress.
 */
package com.lenovo.powercenter.ui.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.lenovo.powercenter.ui.scroll.adapters.WheelViewAdapter;

/**
 * A wheel that shows one item of its adapter at a time and scrolls vertically from item to item.
 * A cyclic wheel wraps from its last item back to the first.
 */
public class WheelView extends View {

    /**
     * Delay in milliseconds between animation steps, as postDelayed expects.
     */
    private static final int FRAME_DELAY = 16;

    private WheelViewAdapter viewAdapter;
    /**
     * Item shown at rest; during a scroll it stays at the start item and changes only in
     * finishScroll.
     */
    private int currentItem;
    private boolean isCyclic;
    private Scroller scroller;
    /**
     * Items of the running scroll; while non-zero, onDraw applies the scroller offset and
     * stopScroll treats a scroll as running.
     */
    private int itemsToScroll;
    /**
     * One view shared by all items; each getItemView call rebinds it, so a returned view holds
     * only until the next call.
     */
    private View cachedItem;
    /**
     * Animation steps run on the main thread, where invalidate must be called.
     */
    private final Handler animationHandler = new Handler(Looper.getMainLooper());
    private final Runnable animationStep = new Runnable() {
        public void run() {
            // computeScrollOffset advances the scroller to the current time and returns false once
            // the scroll has ended.
            if (scroller.computeScrollOffset()) {
                invalidate();
                animationHandler.postDelayed(this, FRAME_DELAY);
            } else {
                finishScroll();
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        // The cached view came from the previous adapter and is dropped; layout is requested
        // because onMeasure sizes the view from the items.
        cachedItem = null;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        isCyclic = cyclic;
    }

    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the given item at once, stopping any scroll. */
    public void setCurrentItem(int index) {
        // A running scroll is committed and its pending step removed first, or its later
        // finishScroll would add itemsToScroll to the new index.
        stopScroll();
        currentItem = normalize(index);
        invalidate();
    }

    /** Scrolls by the given number of items (negative scrolls back) within time milliseconds. */
    public void scroll(int itemsToScroll, int time) {
        stopScroll();
        this.itemsToScroll = itemsToScroll;
        // Y runs from 0 to the full distance; for example 3 items of 80 px gives 0 to 240 over
        // time milliseconds.
        scroller.startScroll(0, 0, 0, itemsToScroll * getItemHeight(), time);
        animationHandler.post(animationStep);
    }

    private void stopScroll() {
        // Removing the pending step keeps it from calling finishScroll a second time; the wheel
        // then jumps to the scroll's target item.
        if (itemsToScroll != 0) {
            animationHandler.removeCallbacks(animationStep);
            scroller.forceFinished(true);
            finishScroll();
        }
    }

    private void finishScroll() {
        // Cyclic with 10 items: 8 plus 4 gives normalize(12) = 2; non-cyclic it clamps to 9.
        currentItem = normalize(currentItem + itemsToScroll);
        itemsToScroll = 0;
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int normalize(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        if (isCyclic) {
            // The second modulo fixes negative remainders: index -1, count 10 gives -1 % 10 = -1,
            // then (-1 + 10) % 10 = 9.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private View getItemView(int index) {
        cachedItem = viewAdapter.getItem(normalize(index), cachedItem, null);
        return cachedItem;
    }

    /**
     * Height of one item: the content height once laid out, else the current item's unconstrained
     * measured height; 0 with no items.
     */
    private int getItemHeight() {
        if (getItemsCount() == 0) {
            return 0;
        }
        if (getHeight() > 0) {
            return getHeight() - getPaddingTop() - getPaddingBottom();
        }
        View item = getItemView(currentItem);
        item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // Every item is measured, and the largest width and height plus padding are the wanted
        // size, so any item fits; resolveSize then applies the parent's spec.
        for (int i = 0; i < getItemsCount(); i++) {
            View item = getItemView(i);
            item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = Math.max(width, item.getMeasuredWidth());
            height = Math.max(height, item.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getItemsCount() == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int itemHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn until the view has room for an item.
        if (itemHeight <= 0) {
            return;
        }
        // At rest the scroller may still hold the last scroll's final Y, already folded into
        // currentItem, so it is read only while a scroll runs.
        int offset = itemsToScroll == 0 ? 0 : scroller.getCurrY();
        // The item passed so far and the one coming in are drawn one below the other.
        int first = (int) Math.floor(offset / (double) itemHeight);
        canvas.save();
        // Items partly outside the content box are cut at the padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Offset 130, item height 80: first = 1, so item +1 is drawn at y = -50 and item +2 at y =
        // 30; offset -30 gives first = -1, drawing item -1 at -50 and item 0 at 30.
        for (int k = first; k <= first + 1; k++) {
            // A non-cyclic wheel leaves empty space past its ends; a cyclic one wraps through
            // normalize.
            if (!isCyclic && (currentItem + k < 0 || currentItem + k >= getItemsCount())) {
                continue;
            }
            View item = getItemView(currentItem + k);
            // The shared view may hold another item's size, so each item is measured and laid out
            // exactly to the content box before drawing.
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, itemHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + k * itemHeight - offset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }
}
