/*
 * Composes a bitmap of a base drawable with one line of text over it, set up through chained
 * setters and produced by renderBitmap or render. The setters only store state, and nothing is
 * drawn until rendering, which returns null if the text or the base is unset. Sizes are pixel
 * values converted from dp.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

public class DrawableTextWriter {
	private String mText;
	private Drawable mDrawable;
	private int mTextGravity = Gravity.TOP;
	private int mEraseColor = 0;
	private int mTextSize = Utils.dpToPx(TEXT_SIZE_NORMAL);
	private int mTextColor = Color.BLACK;
	private boolean mBold = true;
	// white doubles as "no shadow"
	private int mShadowColor = Color.WHITE;
	private boolean mPreserveCenter;

	public DrawableTextWriter base(int id) {
		Resources res = Tools.getResources();
		Drawable d = res.getDrawable(id);
		return base(d);
	}

	public DrawableTextWriter base(Drawable base) {
		mDrawable = base;
		return this;
	}

	public DrawableTextWriter textNormal() {
		mTextSize = Utils.dpToPx(TEXT_SIZE_NORMAL);
		return this;
	}

	public DrawableTextWriter textTiny() {
		mTextSize = Utils.dpToPx(8);
		return this;
	}
	public DrawableTextWriter text(String text) {
		mText = text;
		return this;
	}

	public DrawableTextWriter gravity(int gravity) {
		mTextGravity = gravity;
		return this;
	}

	public Bitmap renderBitmap() {
		if (mText == null || mDrawable == null) return null;
		Tools.getResources();

		Drawable base = mDrawable;

		if (base == null) return null;
		int margin = Utils.dpToPx(2);
		int baseIntrinsicWidth = base.getMinimumWidth();
		int baseIntrinsicHeight = base.getMinimumHeight();
		Paint p = new Paint();
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.create(Typeface.DEFAULT, mBold ? Typeface.BOLD : Typeface.NORMAL));
		p.setStyle(Paint.Style.FILL);
		p.setColor(mTextColor);
		p.setTextSize(mTextSize);
		if (mShadowColor != Color.WHITE) {
			p.setShadowLayer(Utils.dpToPx(5), 0, 0, mShadowColor);
		}
		float textW = p.measureText(mText);
		// The canvas is as wide as the wider of the text and the base, so wide text is not
		// clipped.
		int width = (int) Math.max(textW, baseIntrinsicWidth);
		// Only TOP gravity adds rows above the base: one text line plus the margin, or two with
		// preserveCenter, so that equal room sits above and below. For example, a 40px base, 28px
		// text and 4px margin give 72px, or 104px when centered.
		int height = mTextGravity == Gravity.TOP ? baseIntrinsicHeight + (mTextSize + margin) * (mPreserveCenter ? 2 : 1) : baseIntrinsicHeight;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(mEraseColor);
		Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect drawableBounds = new Rect(0, 0, baseIntrinsicWidth, baseIntrinsicHeight);
		// With preserveCenter the base sits at the bitmap's center; otherwise it is bottom-aligned
		// and horizontally centered, which leaves the added rows free for the text.
		if (mPreserveCenter) {
			drawableBounds.offset(bounds.centerX() - drawableBounds.centerX(), bounds.centerY() - drawableBounds.centerY());
		} else {
			drawableBounds.offset(bounds.centerX() - drawableBounds.centerX(), bounds.bottom - drawableBounds.bottom);
		}
		Canvas c = new Canvas(bitmap);
		base.setBounds(drawableBounds);
		base.draw(c);
		// yy is the text baseline. Its default of one text size puts TOP text in the first row,
		// while CENTER and BOTTOM place it one text size above the middle or the bottom edge.
		int yy = mTextSize;
		if (mTextGravity == Gravity.CENTER) {
			yy = bounds.height() / 2 - mTextSize;
		} else if (mTextGravity == Gravity.BOTTOM) yy = bounds.height() - mTextSize;


		// Center alignment on the paint makes width / 2 the horizontal middle of the text.
		c.drawText(mText, bounds.width() / 2, yy, p);
		return bitmap;
	}

	public BitmapDrawable render() {
		Resources res = Tools.getResources();
		return new BitmapDrawable(res, renderBitmap());
	}

	public DrawableTextWriter bold(boolean bold) {
		mBold = bold;
		return this;
	}

	public DrawableTextWriter textColor(int textColor) {
		mTextColor = textColor;
		return this;
	}

	public DrawableTextWriter shadow(int shadowColor) {
		mShadowColor = shadowColor;
		return this;
	}

	public DrawableTextWriter eraseColor(int color) {
		mEraseColor = color;
		return this;
	}

	public static final int TEXT_SIZE_NORMAL = 14;

	public DrawableTextWriter preserveCenter() {
		mPreserveCenter = true;
		return this;
	}
}
