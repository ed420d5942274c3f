/*
 * Small working replacement for SwipeListView (com.fortysevendeg.swipelistview, not served): a
 * ListView whose rows have a front view (id "front") and a back view (id "back"); opening a row
 * shows its back view. Taps on a row reach the listener as front or back clicks.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {
    private final Set<Integer> opened = new HashSet<>();
    private final int frontId, backId;
    private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frontId = getResources().getIdentifier("front", "id", context.getPackageName());
        backId = getResources().getIdentifier("back", "id", context.getPackageName());
        setOnItemClickListener((parent, view, position, id) -> {
            if (opened.contains(position)) listener.onClickBackView(position);
            else listener.onClickFrontView(position);
        });
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the back view at once by hiding the front one, with no slide, and always passes 0 and
     * true to onStartOpen; the library slides the front view aside with an animation.
     */
    public void openAnimate(int position) {
        if (position < 0 || opened.contains(position)) return;
        listener.onStartOpen(position, 0, true);
        opened.add(position);
        show(position);
        listener.onOpened(position, true);
    }

    public void closeAnimate(int position) {
        if (!opened.contains(position)) return;
        listener.onStartClose(position, true);
        opened.remove(position);
        show(position);
        listener.onClosed(position, true);
    }

    public void closeOpenedItems() {
        for (Integer position : new HashSet<>(opened)) closeAnimate(position);
    }

    private void show(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return;
        boolean open = opened.contains(position);
        if (row.findViewById(frontId) != null) row.findViewById(frontId).setVisibility(open ? View.GONE : View.VISIBLE);
        if (row.findViewById(backId) != null) row.findViewById(backId).setVisibility(open ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            boolean open = opened.contains(getFirstVisiblePosition() + i);
            if (row.findViewById(frontId) != null) row.findViewById(frontId).setVisibility(open ? View.GONE : View.VISIBLE);
            if (row.findViewById(backId) != null) row.findViewById(backId).setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }
}
