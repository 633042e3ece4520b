/*
 * Parses text into a JSONObject and returns null for null input or when parsing throws any
 * exception.
 */
package com.cynovel.indoorroute.social;

import org.json.JSONObject;

public class IRSocialUtils
{
	public static JSONObject jsonObjectFromString(String source)
	{
		JSONObject jsonObj = null;
		if (source == null)
		{
			return null;
		}
		
		try
		{
			jsonObj = new JSONObject(source);
			
		}
		catch (Exception error)
		{
		}
		return jsonObj;
	}
}
