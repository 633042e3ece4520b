/*
 * Radio button that can recolour its compound drawables per state and upper-case or visually
 * centre its text, all driven by the extended styleable. init reads the attributes once, and a
 * nonzero bit mask turns each bitmap compound drawable into a StateListDrawable built from
 * Tools.filterBitmap copies in the base or selected colour. Text changes wait for
 * onAttachedToWindow, where centring puts an invisible leading character in front whose width is
 * worked out from the view's width.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.RadioButton;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class ThemeAwareRadioButton extends RadioButton {

    //======================================================================
    public ThemeAwareRadioButton(Context context) {
        super(context);
    }

    //======================================================================
    public ThemeAwareRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    //======================================================================
    public ThemeAwareRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    //======================================================================
    public void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.extended, defStyle, 0);
        // Bit 1 adds a pressed image in the selected colour, bit 2 a checked image in the base
        // colour, bit 4 a base-colour image for all other states; a mask of 5 gives the pressed
        // image plus that default.
        int extendedDrawableMask = a.getInt(5, 0);
        Resources resources = context.getResources();
        int colorBase = a.getColor(7, resources.getColor(R.color.theme_color));
        int colorSelected = a.getColor(8, resources.getColor(R.color.theme_color_highlight));
        centerText = a.getBoolean(3, false);
        allCaps = a.getBoolean(9, false);
        a.recycle();
        // Returns after centerText and allCaps are already stored, so the text options work
        // without any drawable bits.
        if( extendedDrawableMask == 0) {
            return;
        }
        boolean colorBmpHighlight = (extendedDrawableMask & 1) != 0;
        boolean colorBmpSelected = (extendedDrawableMask & 2) != 0;
        boolean colorBmpMonochrome = (extendedDrawableMask & 4) != 0;

        // Left, top, right, bottom order, the same order setCompoundDrawables takes below.
        Drawable drawables[] = getCompoundDrawables();
        for(int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if( !( drawable instanceof BitmapDrawable))
                continue;
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            Bitmap bmp = bmpDrawable.getBitmap();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            StateListDrawable drawableStateful = new StateListDrawable();
            drawableStateful.setExitFadeDuration(resources.getInteger(R.integer.animation_short));
            if( colorBmpHighlight) {
                // StateListDrawable uses the first matching entry, so pressed is added before
                // checked and both before the wildcard.
                drawableStateful.addState( new int[] {android.R.attr.state_pressed}, Tools.filterBitmap(resources, bmp, colorSelected));
            }
            if( colorBmpSelected) {
                drawableStateful.addState( new int[] {android.R.attr.state_checked}, Tools.filterBitmap(resources, bmp, colorBase));
            }
            if( colorBmpMonochrome) {
                drawableStateful.addState( StateSet.WILD_CARD, Tools.filterBitmap(resources, bmp, colorBase));
            }
            else {
                drawableStateful.addState( StateSet.WILD_CARD, drawable);
            }
            // setCompoundDrawables keeps bounds as given, so each replacement gets the bitmap's
            // pixel size.
            drawableStateful.setBounds(0, 0, width, height);
            drawables[i] = drawableStateful;
        }
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    //======================================================================
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CharSequence current = getText();
        // A ReplacementSpan means an earlier attach already centred the text, and returning avoids
        // adding a second placeholder.
        if( current instanceof Spanned && ((Spanned) current).getSpans(0, current.length(), ReplacementSpan.class).length > 0)
            return;
        if( allCaps)
            setText(getText().toString().toUpperCase());
        if( centerText) {
            final CharSequence txt = getText();
            // The "_" carries the span, and its reported width becomes the gap in front of the
            // text.
            SpannableStringBuilder builder = new SpannableStringBuilder("_").append(txt);
            ReplacementSpan span = new ReplacementSpan() {
                public int leftOffset = -1;
                @Override
                public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                    // Computed once and cached; while the view still has zero width, 0 is returned
                    // uncached so a later layout retries.
                    if( leftOffset < 0) {
                        int width = ThemeAwareRadioButton.this.getWidth();
                        if( width == 0)
                            return 0;
                        // Measures the original text. Example: width 200, text 80 wide and line
                        // bounds starting at 20 give 100 - 40 - 20 = 40; text measuring 0 leaves
                        // the gap uncached and returns 0.
                        int textLen = Math.round(TextUtils.isEmpty(text) ? 0 : paint.measureText(txt.toString()));
                        if( textLen > 0) {
                            Rect bndRect = new Rect();
                            ThemeAwareRadioButton.this.getLineBounds(0, bndRect);
                            leftOffset = Math.round(Math.max((float)width / 2.0f - ((float)textLen / 2.0f) - bndRect.left, 0));
                        }
                    }
                    return Math.max(leftOffset, 0);
                }

                // Nothing is painted, so only the placeholder's width shows.
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

                }
            };
            builder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(builder);
        }
    }

    //======================================================================
    private boolean allCaps;
    private boolean centerText;

    //======================================================================
    private static final boolean DEBUG = false;
}
