/*
 * ImageView that makes ScaleDrawable images visible by giving them a nonzero level, and that
 * attaches an AnimationApplier when built with XML attributes.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleAwareImageView extends ImageView {

    //======================================================================
    public ScaleAwareImageView(Context context) {
        super(context);
    }

    //======================================================================
    public ScaleAwareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //======================================================================
    public ScaleAwareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The applier is not kept in a field; it receives the view and the inflation attributes.
        new AnimationApplier(this, context, attrs, defStyle);
    }

    //======================================================================
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if( drawable instanceof ScaleDrawable){
            // A ScaleDrawable at level 0, its default, draws nothing, and level 1 makes it draw.
            // This also covers images set from XML, since the ImageView constructor sets its
            // source through this method.
            drawable.setLevel(1);
        }
    }

    //======================================================================
}
