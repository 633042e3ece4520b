/*
 * Shows or hides the soft keyboard for one view. Showing requests focus, then posts this handler
 * to the view's queue, so run calls showSoftInput after the focus request is handled. Hiding
 * cancels that pending post and hides the keyboard by the view's window token. The static helpers
 * defer both actions through Tools.post, with a fresh handler each time.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;

public class ImeHandler implements Runnable {
	private final Context m_ctx;
	private View m_view;

	public ImeHandler(Context ctx, View v) {
		m_ctx = ctx;
		m_view = v;
	}

	@Override
	public void run() {
		Context ctx = m_ctx;
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && m_view != null) {
			imm.showSoftInput(m_view, 0, null);
		}
	}

	public void setImeVisibility(boolean imeVisibility) {
		Preconditions.checkNotNull(m_view);
		if (imeVisibility) {
			if (!m_view.hasFocus()) m_view.requestFocus();
			m_view.post(this);
		} else {
			// Removes only a show that this same instance posted and that has not yet run.
			m_view.removeCallbacks(this);
			InputMethodManager imm = (InputMethodManager) m_ctx.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
			}
		}
    }

	public static void focus(final View view) {
        Tools.post(new Runnable() {
            @Override
            public void run() {
                new ImeHandler(view.getContext(), view).setImeVisibility(true);
            }
        });
    }

    public static void hideIme(final View view) {
        if (view == null) return;
        Tools.post(new Runnable() {
            @Override
            public void run() {
                new ImeHandler(view.getContext(), view).setImeVisibility(false);
            }
        });
    }
}
