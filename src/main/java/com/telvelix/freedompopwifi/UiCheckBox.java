/*
 * CheckBox that adds 5 dp to its left compound padding, widening the gap between the box and its
 * text.
 */
package com.telvelix.freedompopwifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class UiCheckBox extends CheckBox {

	public UiCheckBox(Context context) {

		super(context);

	}

	public UiCheckBox(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}

	public UiCheckBox(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	@Override
	@SuppressLint({ "DrawAllocation", "NewApi" })
	public int getCompoundPaddingLeft() {

		// Converts 5 dp to pixels with rounding; e.g. a density of 2.0 gives (int)(10 + 0.5) = 10
		// extra px.
		return (int) (5 * this.getResources().getDisplayMetrics().density + 0.5f)
				+ super.getCompoundPaddingLeft();
	}

}
