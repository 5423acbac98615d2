/*
 * RelativeLayout that passes each intercepted touch event to a GestureDetector driven by
 * SwipeGestureListener. It takes the gesture away from its children only when the detector reports
 * the event as handled.
 */
package com.telvelix.freedompopwifi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class UiSwipeLayout extends RelativeLayout {

	private GestureDetector gestureDetector = null;

	public UiSwipeLayout(Context context) {

		super(context);
	}

	public UiSwipeLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public UiSwipeLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		try {

			// The detector is built on the first touch event and reused afterwards.
			if (gestureDetector == null) {

				gestureDetector = new GestureDetector(
						new SwipeGestureListener(this));
			}

			if (gestureDetector != null) {

				return (gestureDetector.onTouchEvent(event));
			}

		} catch (Throwable e) {
		}

		// Any failure returns false, so touches still reach the child views.
		return false;
	}
}
