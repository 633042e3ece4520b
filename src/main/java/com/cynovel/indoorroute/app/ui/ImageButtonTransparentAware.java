/*
 * An ImageButton whose constructors that take attributes hand the view, context, attributes and
 * style to an AnimationApplier. The context-only constructor skips that step, and touch dispatch
 * goes straight to the superclass.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ImageButtonTransparentAware extends ImageButton {
	public ImageButtonTransparentAware(Context context) {
		super(context);
	}

	public ImageButtonTransparentAware(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageButtonTransparentAware(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new AnimationApplier(this, context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
}
