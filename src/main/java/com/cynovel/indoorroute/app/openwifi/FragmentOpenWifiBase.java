/*
 * Common base for the flow's screens. It makes each view focusable in touch mode and watches the
 * soft keyboard, so that closing the keyboard moves focus back to the root view. It also finds the
 * parent menu fragment that the screens use to push the next step or clear the flow.
 */
package com.cynovel.indoorroute.app.openwifi;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.utils.SoftKeyboardStateWatcher;

public class FragmentOpenWifiBase extends FragmentBase implements SoftKeyboardStateWatcher.SoftKeyboardStateListener, FragmentMenuRs.IPopup  {

    protected static boolean DEBUG = true;

    private SoftKeyboardStateWatcher softKeyboardStateWatcher;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped together with the view because the watcher is built on that view; onViewCreated
        // makes a new one.
        softKeyboardStateWatcher = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusableInTouchMode(true);
        softKeyboardStateWatcher = new SoftKeyboardStateWatcher(view);
        softKeyboardStateWatcher.addSoftKeyboardStateListener(this);
    }

    @Override
    public void onSoftKeyboardClosed() {
        View v = getView();
        if (v != null) {
            v.requestFocus();
        }
    }
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
    }

    public FragmentMenuRs getParentMenuFragment() {
        Fragment f = getParentFragment();
        if (f instanceof FragmentMenuRs) {
            return (FragmentMenuRs) f;
        }
        return null;
    }
}
