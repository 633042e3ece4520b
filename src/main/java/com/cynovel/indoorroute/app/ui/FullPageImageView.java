/*
 * Measures itself from its background drawable, scaled uniformly to the screen width so the aspect
 * ratio holds; the parent's measure specs are ignored. A background must be set before measuring.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cynovel.utilslib.Utils;

public class FullPageImageView extends ImageView {


	public FullPageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public FullPageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullPageImageView(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getBackground();

        int width = drawable.getMinimumWidth();
        int height = drawable.getMinimumHeight();

        Point point = Utils.screenSize();
        // scale the background to fill the screen width
        float scaleWidth = ((float) point.x) / ((width == 0) ? 1 : width);
        setMeasuredDimension(Math.round(width * scaleWidth), Math.round(height * scaleWidth));
    }
}
