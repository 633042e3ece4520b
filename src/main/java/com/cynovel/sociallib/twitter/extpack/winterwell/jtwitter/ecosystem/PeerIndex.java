package com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.ecosystem;

import com.cynovel.sociallib.twitter.extpack.winterwell.json.JSONException;
import com.cynovel.sociallib.twitter.extpack.winterwell.json.JSONObject;
import com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.InternalUtils;
import com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.Twitter;
import com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.TwitterException;
import com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.URLConnectionHttpClient;
import com.cynovel.sociallib.twitter.extpack.winterwell.jtwitter.User;

import java.util.Map;

/**
 * Client for the PeerIndex profile API.
 */
public class PeerIndex {
	Twitter.IHttpClient client;
	final String API_KEY;
	
	/**
	 * The key is sent unchanged with every profile request; a null key is not rejected here.
	 */
	public PeerIndex(String apiKey) {
		this.API_KEY = apiKey;
		this.client = new URLConnectionHttpClient();		
	}
	
	/**
	 * @param userFromTwitter the user, looked up by screen name or, if that is missing, by id
	 * @return a PeerIndexProfile
	 */
	public PeerIndexProfile getProfile(User userFromTwitter) {
		// Make the url!
		Map vars = InternalUtils.asMap("id", userFromTwitter.screenName==null? userFromTwitter.id : userFromTwitter.screenName,
									   "api_key", API_KEY);
		// The false flag asks for an unauthenticated request; the API key travels only as a query
		// parameter.
		String json = client.getPage("https://api.peerindex.net/v2/profile/show.json", vars, false);
		// parse the json
		try {
			JSONObject obj = new JSONObject(json);
			PeerIndexProfile profile = new PeerIndexProfile(obj);
			return profile;
		} catch (JSONException e) {
			// A body that is not valid JSON is rethrown unchecked with the raw text attached, so
			// callers see the server's reply.
			throw new TwitterException.Parsing(json, e);
		}
	}

}
