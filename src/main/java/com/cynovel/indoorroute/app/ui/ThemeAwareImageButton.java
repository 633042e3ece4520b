/*
 * Image button that can run its own source image through Tools.filterBitmap with the app theme
 * colour, chosen by a string attribute in the extended styleable. init runs from the attribute
 * constructors after the superclass has already loaded the XML source, reads that attribute, and
 * for "src" replaces a bitmap image with the filtered result. Any other value, an absent one, or a
 * source that is not a bitmap leaves the button as inflated.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class ThemeAwareImageButton extends ImageButton {

    //======================================================================
    public ThemeAwareImageButton(Context context) {
        super(context);
    }

    //======================================================================
    public ThemeAwareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    //======================================================================
    public ThemeAwareImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    //======================================================================
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Skips layout editor previews, so no styled attribute or resource lookup happens there.
        if( isInEditMode())
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.extended, defStyle, 0);
        // Index 4 holds the mode string; it is null when the attribute is absent, which the
        // isEmpty check below handles.
        String image = a.getString( 4);
        a.recycle();
        Resources resources = context.getResources();
        if( !Tools.isEmpty( image)) {
            switch (image) {
                case "background":
                    break;
                case "src":
                    Drawable drawable = getDrawable();
                    // Only BitmapDrawable sources are processed; other drawable types, or no
                    // drawable, keep the original.
                    if( !( drawable instanceof BitmapDrawable))
                        break;
                    BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                    Bitmap bmp = bmpDrawable.getBitmap();
                    if( bmp == null)
                        break;
                    drawable = Tools.filterBitmap(resources, bmp, Tools.getColor(R.color.theme_color));
                    // A null result from filterBitmap keeps the unfiltered image.
                    if( drawable != null)
                        setImageDrawable( drawable);
                    break;
                default:
                    break;
            }
        }
    }

    //======================================================================
}
