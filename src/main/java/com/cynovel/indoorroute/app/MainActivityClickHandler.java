package com.cynovel.indoorroute.app;

import android.util.Log;
import android.view.View;

/**
 * Default click handler. ClassProvider supplies the class, which needs an accessible no-argument
 * constructor for newInstance.
 */
public class MainActivityClickHandler {

    protected MainActivityBase activity;

    public void onClick(View v) {
        Object tag = v.getTag();
        // The view's tag may be null; it is appended to the log line as is.
        Log.d("MainClickHandler", "onClick() called with: view = [" + v + "]" + String.valueOf(tag));
    }

    /**
     * Called once, right after creation, by MainActivityBase.onClickHandle.
     */
    public void initialize(MainActivityBase activity) {
        this.activity = activity;
    }
}
