/*
 * Prints timestamped lines to standard output when a message's level does not exceed
 * CurrentDebugLevel. At VERBOSE_LEVEL, run and verbose messages print and DEBUG_LEVEL messages do
 * not.
 */
package com.zenrera.indoorroute;

import java.util.Calendar;

public class Log {
	public static int CurrentDebugLevel = Log.VERBOSE_LEVEL; 
	public static final int RUN_LEVEL = 0;
	public static final int VERBOSE_LEVEL = 1;
	public static final int DEBUG_LEVEL = 3;

	public static void println( int level, String txt ) {
		if (CurrentDebugLevel >= level) {
			Calendar cal = Calendar.getInstance();
			System.out.println(cal.getTime() + " " + txt);
		}
	}
}
