/*
 * Mutable 3D point with an optional tag, converted to and from JSON objects with keys x, y and z.
 */
package com.zenrera.indoorroute;

import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;

public class IRPoint
{
	public Object tag = null;
	
	public double x;
	public double y;
	public double z;
	
	public IRPoint( double x, double y, double z ) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public IRPoint( IRPoint other ) {
		copyFrom(other);
	}

	/**
	 * Compares doubles exactly, so points that differ only by rounding error count as different
	 * places.
	 */
	public boolean isSamePlace( IRPoint other ) {
		if (other == null)
			return false;
		
		return (other.x == x && other.y == y && other.z == z);
	}

	/**
	 * Copies only the coordinates and leaves tag as it is.
	 */
	public void copyFrom( IRPoint other ) {
		x = other.x;
		y = other.y;
		z = other.z;
	}
	
	public JSONObject toJson() {
		JSONObject point = new JSONObject();
		point.put("x", x);
		point.put("y", y);
		point.put("z", z);
		return point;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * Returns null, after printing the error, when any of the three keys is missing or not a
	 * number.
	 */
	public static IRPoint fromJson( JSONObject pointInfo ) {
		try
		{
			double x = pointInfo.getDouble("x");
			double y = pointInfo.getDouble("y");
			double z = pointInfo.getDouble("z");
			return new IRPoint(x,y,z);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null or empty input gives null without any parsing.
	 */
	public static IRPoint fromString( String json ) {
		if (json != null && ! json.isEmpty()) {
			try {
				JSONObject pointInfo = new JSONObject(json);
				return fromJson(pointInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
