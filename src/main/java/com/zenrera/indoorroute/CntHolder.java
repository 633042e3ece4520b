/*
 * Holds a count with summed, average and peak power; peak starts at -100.
 */
package com.zenrera.indoorroute;

public class CntHolder {
	public int cnt = 0;
	public double power = 0;
	public double avg_power = 0;
	public double max_power = -100;
}
