package com.cynovel.sociallib.common;

/**
 * Result of a post to a social network: the id of the new post, or the network's error.
 */
public interface PostResultListener {

	public void succeded(String message);

	public void failed(Error error);

	public static class Error {
		public final long errorCode;
		public final String errorMessage;

		public Error(long errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
	}
}
