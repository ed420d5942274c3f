/*
 * Small working replacement for SwipeListView (com.fortysevendeg.swipelistview, not served): a
 * ListView whose rows have a front view (id "front") and a back view (id "back"); opening a row
 * shows its back view. Taps on a row reach the listener as front or back clicks.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onListChanged() {
    }

    public void onMove(int position, float x) {
    }

    public void onStartOpen(int position, int action, boolean right) {
    }

    public void onStartClose(int position, boolean right) {
    }

    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }

    public void onDismiss(int[] reverseSortedPositions) {
    }
}
