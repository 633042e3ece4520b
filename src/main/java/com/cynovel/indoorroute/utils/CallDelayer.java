/*
 * Debounces a runnable on the main thread: each call() cancels any pending run and schedules it
 * again after the delay, so only the last of a quick burst runs.
 */
package com.cynovel.indoorroute.utils;

import android.os.Handler;
import android.os.Looper;

public class CallDelayer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable;
    private final int timeOut;

    private CallDelayer(int timeOut, Runnable runnable) {
        // A zero or negative delay is raised to 1 ms.
        if (timeOut <= 0) timeOut = 1;
        this.timeOut = timeOut;
        this.runnable = runnable;
    }

    public static CallDelayer newInstance(int timeOut, Runnable runnable) {
        return new CallDelayer(timeOut, runnable);
    }

    public void call() {
        stop();
        start();
    }

    public void start() {
        handler.postDelayed(runnable, timeOut);
    }

    public void stop() {
        handler.removeCallbacks(runnable);
    }
}
