/*
 * Lays out two children: child 0 is an image whose height is fixed to the screen width and which
 * is centred in the layout, and child 1 is a metadata view pinned full width to the bottom. The
 * layout's own height is the metadata's first measured height plus an adjustable extra height.
 * setAddonHeight grows or shrinks that extra height within limits, and resetHeight animates it
 * back to zero, with each change triggering a new layout.
 */
package com.cynovel.indoorroute.app.catalog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

public class CatalogPhotoLayout extends ViewGroup {

    private Rect m_rcLayout = new Rect();
    private Rect m_rcChild = new Rect();

    /**
     * Screen width, cached on the first measure outside edit mode. It sets the image height and
     * caps the total height; it stays -1 until that first measure.
     */
    private int     m_sz = -1;
    /**
     * Extra height added to the base, kept within 0..(m_sz - m_baseHeight) by setAddonHeight.
     */
    private int     m_addonHeight;

    /**
     * Captured from the first positive metadata measurement and reused afterwards, so later
     * changes to the extra height do not alter the base.
     */
    int m_baseHeight = -1;

    public CatalogPhotoLayout(Context context) {
        super(context);
    }

    public CatalogPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatalogPhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        m_rcLayout.set(0, 0, r - l, b - t);

        View viewImage = getChildAt(0);
        View viewMetadata = getChildAt(1);

        if (null != viewImage) {

            m_rcChild.set(0, 0, viewImage.getMeasuredWidth(), viewImage.getMeasuredHeight());
            // The offset centres the image; if the image is taller than the layout, it overflows
            // equally at the top and bottom.
            m_rcChild.offset(m_rcLayout.centerX() - m_rcChild.centerX(), m_rcLayout.centerY() - m_rcChild.centerY());

            viewImage.layout(m_rcChild.left, m_rcChild.top, m_rcChild.right, m_rcChild.bottom);
        }

        if (null != viewMetadata) {

            int height = viewMetadata.getMeasuredHeight();
            // The metadata view spans the full width and sits on the bottom edge.
            m_rcChild.set(0, m_rcLayout.bottom - height, m_rcLayout.width(), m_rcLayout.bottom);

            viewMetadata.layout(m_rcChild.left, m_rcChild.top, m_rcChild.right, m_rcChild.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        View viewImage = getChildAt(0);
        View viewMetadata = getChildAt(1);

        // Edit mode skips Utils.screenSize and leaves the image unmeasured.
        if (!isInEditMode()) {

            if (m_sz < 0) {
                m_sz = Utils.screenSize().x;
            }

            if (null != viewImage) {
                // The width follows the parent's spec, while the height is forced to the screen
                // width.
                viewImage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(m_sz, MeasureSpec.EXACTLY));
            }
        }

        if (null != viewMetadata) {

            viewMetadata.measure(widthMeasureSpec, heightMeasureSpec);

            if (m_baseHeight <= 0)
                m_baseHeight = viewMetadata.getMeasuredHeight();
        }

        // Example: a base of 200 and an extra height of 150 ask for 350; resolveSize may still cut
        // that down to the parent's limit.
        int minh = m_baseHeight + m_addonHeight;
        minh = Math.max(minh, getSuggestedMinimumHeight());
        int minw = Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSize(minw, widthMeasureSpec), resolveSize(minh, heightMeasureSpec));
     }

    /**
     * The gap may be negative. Example: with m_sz 1080, base 200 and an extra height of 800, a gap
     * of 200 gives 1000, clamped to 880; a gap of -1000 clamps to 0.
     */
    public void setAddonHeight(int gap) {

        m_addonHeight += gap;
        m_addonHeight = Math.min(m_sz - m_baseHeight, m_addonHeight);
        m_addonHeight = Math.max(0, m_addonHeight);

        requestLayout();
    }

    public void resetHeight() {

        // animation time!
        if (m_addonHeight <= 0)
            return;

        // Animates from the current extra height down to 0, requesting a layout on every frame.
        ValueAnimator va = ValueAnimator.ofInt(m_addonHeight, 0);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.setDuration(Tools.getResources().getInteger(R.integer.animation_short));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                m_addonHeight = (int) animation.getAnimatedValue();
                requestLayout();
            }
        });
        va.start();

    }
}
