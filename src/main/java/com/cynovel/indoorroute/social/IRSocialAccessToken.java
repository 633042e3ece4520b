/*
 * Holds an access token, its secret and an optional user id; the two-argument constructor leaves
 * the user id null.
 */
package com.cynovel.indoorroute.social;

public class IRSocialAccessToken
{
	public String accessToken = null;
	public String accessTokenSecret = null;
	public String accessTokenUserId = null;
	
	public IRSocialAccessToken(String token, String key)
	{
		accessToken = token;
		accessTokenSecret = key;
		accessTokenUserId = null;
	}
	
	public IRSocialAccessToken(String token, String key, String userId)
	{
		accessToken = token;
		accessTokenSecret = key;
		accessTokenUserId = userId;
	}
}
