/*
 * Link handling for TextViews that catches any exception thrown while a touch opens a link, prints
 * it and shows an error toast instead of letting it propagate. getInstance hands out one shared,
 * lazily created instance.
 */
package com.cynovel.indoorroute.app.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class SafeLinkMovementMethod extends LinkMovementMethod {

    //======================================================================
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            // Link clicks run the span's onClick here; a URLSpan starts an activity, which throws
            // when no app can handle the link.
            return super.onTouchEvent(widget, buffer, event);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Tools.toast(R.string.error_open_link);
            // false reports the touch as unhandled after the failure.
            return false;
        }
    }

    //======================================================================
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new SafeLinkMovementMethod();
        return sInstance;
    }

    //======================================================================
    private static SafeLinkMovementMethod sInstance;
}
