/*
 * Error result passed to social callbacks: a code from the ERR_ constants plus text, shown by
 * toString as, for example, IRError(3, text).
 */
package com.cynovel.indoorroute.social;

public class IRError
{
	public static final int ERR_OK = 0;
	public static final int ERR_UNKNOWN = 1;
	public static final int ERR_DUPLICATE = 2;
	public static final int ERR_EXPIRED = 3;
	public static final int ERR_CANCELED = 4;
	
	public int code = ERR_OK;
	public String description = "";
	
	public IRError(int code, String description)
	{
		this.code = code;
		this.description = description;
	}
	
	@Override
	public String toString()
	{
		return "IRError(" + code + ", " + description + ")";
	}
}
