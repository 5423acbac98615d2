package com.telvelix.freedompopwifi;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Takes a mostly horizontal fling over a UiSwipeLayout as a swipe and shows the next panel of the
 * activity holding the layout (right to left) or the previous one (left to right).
 */
class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final UiSwipeLayout layout;

    SwipeGestureListener(UiSwipeLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null || !(layout.getContext() instanceof SpotWiFi)) {
            return false;
        }
        float dx = end.getX() - start.getX();
        float minimum = 50 * layout.getResources().getDisplayMetrics().density;
        if (Math.abs(dx) < minimum || Math.abs(dx) < Math.abs(end.getY() - start.getY())) {
            return false;
        }
        ((SpotWiFi) layout.getContext()).swipePanel(dx < 0);
        return true;
    }
}
