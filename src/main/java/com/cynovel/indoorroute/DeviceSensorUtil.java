/*
 * Returns a new float array with the same values, or null for null.
 */
package com.cynovel.indoorroute;

public class DeviceSensorUtil
{
	public static float[] copyArray(float[] values)
	{
		return values == null ? null : values.clone();
	}
}
