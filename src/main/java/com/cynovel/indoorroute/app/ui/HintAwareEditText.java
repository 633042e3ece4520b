/*
 * Clears the hint while the field has focus and restores it when focus leaves, using the hint
 * captured at the first focus change.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class HintAwareEditText extends EditText {

	public HintAwareEditText(Context context) {
		super(context);
	}

	public HintAwareEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HintAwareEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until the first focus change; after that it holds the hint to restore, so a hint set
	 * from outside later is replaced when focus leaves.
	 */
	private String m_hint = null;

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Saves the original hint once; a missing hint is kept as empty.
		if (m_hint == null) {
			m_hint = getHint() == null ? "" : getHint().toString();
		}
		setHint(focused ? "" : m_hint);
	}
}
