/*
 * TextView that, after normal measuring, adds the descent of its last line to the measured height
 * so the bottom of the final line has room below it.
 */
package com.telvelix.freedompopwifi;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class UiTextView extends TextView {

	@SuppressWarnings("unused")
	private Context context = null;

	public UiTextView(Context context) {

		super(context);

		this.context = context;
	}

	public UiTextView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;
	}

	public UiTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		try {

			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			Layout layout = this.getLayout();
			// getLayout() can be null before the text has been laid out; the exception is logged
			// and the size set by super.onMeasure stands.
			int linedescent = layout.getLineDescent(layout.getLineCount() - 1);

			// Uses the absolute descent; e.g. a height of 40 with a descent of 8 becomes 48.
			height += (linedescent < 0 ? -linedescent : linedescent);

			setMeasuredDimension(width, height);

		} catch (Throwable e) {
			Log.error(e);
		}
	}
}
