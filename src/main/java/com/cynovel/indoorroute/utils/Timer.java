/*
 * Repeats a listener callback on the main handler every timeout milliseconds and passes it a tick
 * count that starts at 1.
 */
package com.cynovel.indoorroute.utils;

import android.os.Handler;

public class Timer {

	public interface Listener {

		/**
		 *  @param time number of ticks since start
		 *  @return false if you don't want to schedule next call
		 */
		boolean onTick (int time);

	}

	private final Handler handler = Tools.getMainHandler();
	private final Runnable callback = new Runnable() {
		@Override
		public void run() {
			synchronized (Timer.class) {

				// A negative counter marks the timer as stopped, so a late run does nothing.
				if (counter < 0) return;
				counter++;

				// When onTick returns false, the repeats end but counter is not reset, so start
				// does nothing until stop is called.
				if (listener == null || listener.onTick(counter))
						handler.postDelayed(callback, timeout);
			}
		}
	};
	private final Listener listener;

	private volatile int timeout = 1;
	private volatile int counter = -1;

	public Timer (Listener listener) {this.listener = listener;}

	public Timer start () {
		// Does nothing without a listener, with a zero or negative timeout, or while already
		// running.
		if (listener == null || timeout <= 0 || counter >= 0) return this;
		else {
			handler.postDelayed(callback, timeout);
			counter = 0;
			return this;
		}
	}

	public Timer stop () {
		handler.removeCallbacks(callback);
		counter = -1;
		return this;
	}

	public Timer reset () {
		return stop().start();
	}

	public synchronized int getCounterAndStop () {
		int counter = this.counter;
		stop();
		return counter;
	}

	public Timer timeout (int timeout) {
		this.timeout = timeout;
		return this;
	}
}
