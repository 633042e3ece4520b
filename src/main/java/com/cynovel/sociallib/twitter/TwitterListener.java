/*
 * Callback contract for a status update's outcome, offering success and failure each in two
 * overloaded forms.
 */
package com.cynovel.sociallib.twitter;

interface TwitterListener {
    
    public void onStatusUpdateComplete(long statusId);
    
    public void onStatusUpdateComplete();
    
    public void onStatusUpdateFailed(int errorCode, String errorMessage);
    
    public void onStatusUpdateFailed(Exception twitterException);
}
