/*
 * Moves focus to a view when it is touched, without consuming the touch.
 */
package com.telvelix.freedompopwifi;

import android.view.MotionEvent;
import android.view.View;

class FocusTouchListener implements View.OnTouchListener {
    final SpotWiFi activity;

    FocusTouchListener(SpotWiFi a) {
        activity = a;
    }

    public boolean onTouch(View view, MotionEvent event) {
        view.requestFocusFromTouch();
        // Returning false lets the view's normal touch handling run as usual.
        return false;
    }
}
