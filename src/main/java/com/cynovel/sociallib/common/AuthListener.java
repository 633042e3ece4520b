package com.cynovel.sociallib.common;

/**
 * Result of a sign-in to a social network. A failure message of "cancel" means the user closed
 * the sign-in.
 */
public interface AuthListener {

	public void onAuthSucceed();

	public void onAuthSucceed(String tokenOrUserName);

	public void onAuthFail(String errorMessage);
}
