/*
 * Measures elapsed milliseconds; stop returns the time since begin or the last stop, then restarts
 * counting.
 */
package com.cynovel.indoorroute.utils;

public class TimeChecker {

	private long lastTime;

	public TimeChecker begin () {this.lastTime = System.currentTimeMillis(); return this;}
	public long stop () {long last = this.lastTime; this.lastTime = System.currentTimeMillis(); return this.lastTime - last;}

}
