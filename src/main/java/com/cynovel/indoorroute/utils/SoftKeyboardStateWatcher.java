package com.cynovel.indoorroute.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells when the soft keyboard opens and closes over a view: the window's visible frame then gets
 * shorter than the view's root by the keyboard's height. Listens while the view is attached.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    /** A smaller cut of the window is a bar (status, navigation), not a keyboard. */
    private static final float MIN_KEYBOARD_SHARE = 0.15f;

    private final List<SoftKeyboardStateListener> m_listeners = new LinkedList<>();
    private final View m_root;
    private boolean m_opened;

    public SoftKeyboardStateWatcher(View root) {
        m_root = root;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(SoftKeyboardStateWatcher.this);
                v.getViewTreeObserver().addOnGlobalLayoutListener(SoftKeyboardStateWatcher.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(SoftKeyboardStateWatcher.this);
            }
        });
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        m_root.getWindowVisibleDisplayFrame(visible);
        int rootHeight = m_root.getRootView().getHeight();
        int keyboardHeight = rootHeight - visible.height();
        boolean opened = rootHeight > 0 && keyboardHeight > rootHeight * MIN_KEYBOARD_SHARE;
        if (opened == m_opened)
            return;
        m_opened = opened;
        for (SoftKeyboardStateListener l : new LinkedList<>(m_listeners)) {
            if (opened)
                l.onSoftKeyboardOpened(keyboardHeight);
            else
                l.onSoftKeyboardClosed();
        }
    }
}
