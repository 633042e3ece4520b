package com.cynovel.indoorroute;

import android.hardware.SensorManager;

/**
 * The last readings of the device's sensors (in the device's axes) and the acceleration turned
 * into the earth's axes (east, north, up), once both acceleration and magnetic field are known.
 */
public class DeviceSensor
{
	private static float[] s_devA;
	private static float[] s_devM;
	private static float[] s_devO;
	private static final float[] s_rotation = new float[9];
	private static float[] s_earthA;

	public static synchronized void setDevA(float[] values) { s_devA = values; }
	public static synchronized void setDevM(float[] values) { s_devM = values; }
	public static synchronized void setDevO(float[] values) { s_devO = values; }

	/** Turns the last acceleration into the earth's axes; a free fall or no readings leave it as it was. */
	public static synchronized void toEarthCS()
	{
		if (s_devA == null || s_devM == null || !SensorManager.getRotationMatrix(s_rotation, null, s_devA, s_devM))
			return;
		float[] r = s_rotation, a = s_devA;
		s_earthA = new float[]{
				r[0] * a[0] + r[1] * a[1] + r[2] * a[2],
				r[3] * a[0] + r[4] * a[1] + r[5] * a[2],
				r[6] * a[0] + r[7] * a[1] + r[8] * a[2]};
	}
}
