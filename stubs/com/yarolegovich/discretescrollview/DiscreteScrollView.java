// Stand-in for discrete-scrollview: a horizontal RecyclerView snapping items to the centre, telling
// its listeners how far it has moved and where it settles.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DiscreteScrollView extends RecyclerView {
    public interface ScrollListener<T extends ViewHolder> {
        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final List<ScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private final SnapHelper snapHelper = new PagerSnapHelper();
    private DiscreteScrollItemTransformer transformer;
    private int current;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paging here comes from a LinearLayoutManager and a PagerSnapHelper, whereas
        // discrete-scrollview lays items out with its own layout manager.
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
    }

    // the stand-in keeps RecyclerView's own fling, scrolling speed and overscroll
    public void setSlideOnFling(boolean slideOnFling) {
    }

    public void setItemTransitionTimeMillis(int millis) {
    }

    public void setOverScrollEnabled(boolean enabled) {
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.transformer = transformer;
    }

    public void addScrollListener(ScrollListener<?> listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position >= getAdapter().getItemCount()) return;
        current = position;
        super.scrollToPosition(position);
        post(this::settled);
    }

    // how far the child's centre is right of the centre, in its widths, at most one
    private float offsetOf(View child) {
        return Math.max(-1, Math.min(1, (child.getLeft() + child.getWidth() / 2f - getWidth() / 2f) / child.getWidth()));
    }

    // also called after each layout
    @Override
    public void onScrolled(int dx, int dy) {
        for (int i = 0; transformer != null && i < getChildCount(); i++) {
            transformer.transformItem(getChildAt(i), offsetOf(getChildAt(i)));
        }
        ViewHolder holder = findViewHolderForAdapterPosition(current);
        float moved = holder == null ? 0 : -offsetOf(holder.itemView);
        int next = moved > 0 ? current + 1 : current - 1;
        for (ScrollListener listener : scrollListeners) {
            if (moved != 0) listener.onScroll(moved, current, next, holder, findViewHolderForAdapterPosition(next));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        View centre = snapHelper.findSnapView(getLayoutManager());
        if (state == SCROLL_STATE_IDLE && centre != null) {
            current = getChildAdapterPosition(centre);
            settled();
        }
    }

    private void settled() {
        for (OnItemChangedListener listener : itemChangedListeners) {
            listener.onCurrentItemChanged(findViewHolderForAdapterPosition(current), current);
        }
    }
}
