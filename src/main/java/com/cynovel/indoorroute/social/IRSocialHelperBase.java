/*
 * Defines the callback interfaces and the default behaviour for every social network helper: most
 * operations throw a RuntimeException until a subclass overrides them, while inviteFriend does
 * nothing by default and getCachedAccountInfo returns the protected mMe field.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class IRSocialHelperBase {
	/**
	 * Own account of the signed-in user; stays null unless a subclass assigns it, and the manager
	 * skips uploading friends while it is null.
	 */
	protected IRSocialAccountInfo mMe = null;
	public interface AuthCompletionListener {
		public abstract void completed(boolean isSucceed, IRSocialManager.SOCIAL social, IRSocialAccessToken token, IRError error);
	}
	public void takeAccessToken(Activity context, final AuthCompletionListener completion) {
		throw new RuntimeException("function must be implemented!");
	}
	
	public interface GetAccountInfoCompletionListener {
		public abstract void completed(IRSocialAccountInfo account, IRError error);
	}
	public void getAccountInfo(String fields, final GetAccountInfoCompletionListener completion) {
		throw new RuntimeException("function must be implemented!");
	}
	
	public IRSocialAccessToken accessToken(Context context) {
		throw new RuntimeException("function must be implemented!");
	}

	public interface ShareCompletionListener {
		public abstract void completed(IRError error);
	}
	public void shareUrl(final Context context, String url, String message, final ShareCompletionListener completion) {
		throw new RuntimeException("function must be implemented!");
	}
	
	public void logout(Context context) {
		throw new RuntimeException("function must be implemented!");
	}

	public interface GetFriendsCompletionListener {
		public abstract void completed(ArrayList<IRSocialAccountInfo> array, IRError error);
	}
	public void getFriends(final GetFriendsCompletionListener completion) {
		throw new RuntimeException("function must be implemented!");
	}
	
	public IRSocialAccountInfo getCachedAccountInfo() {
		return mMe;
	}
	
	public interface InviteFriendListener {
		public abstract void completed(IRError error);
	}
	
	/**
	 * Empty by default, so the listener is never called unless a subclass overrides this.
	 */
	public void inviteFriend(IRSocialAccountInfo account, final String message, final InviteFriendListener listener) {
		
	}
}
