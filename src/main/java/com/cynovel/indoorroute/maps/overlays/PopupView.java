/*
 * Positions a map info window so it opens toward the visible part of the screen and gives it a
 * matching arrow background. open lets the base class attach the view, then resets the alignment.
 * It chooses a new alignment from where the anchor point falls on screen, and swaps the background
 * to the arrow for that alignment.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

public class PopupView extends InfoWindow {

	/**
	 * Reused buffer for the anchor's projected pixel position, overwritten on every alignment
	 * pass.
	 */
	private final PointF mPoint = new PointF();
	/**
	 * When false, anchors in the lower half of the central band get a bottom corner alignment
	 * instead of BOTTOM_CENTER.
	 */
	private final boolean m_bAllowBottomCenter;

	public PopupView(int layoutResId, MapView mapView, boolean bAllowBottomCenter) {
		super(layoutResId, mapView);
		m_bAllowBottomCenter = bAllowBottomCenter;
	}

	@Override
	public InfoWindow open(Marker item, LatLng position, int offsetX, int offsetY) {
		// super.open runs onOpen before layout so subclasses can bind views before the window is
		// measured, detaches any previous instance and adds the view; its layout is tuned here.
		super.open(item, position, offsetX, offsetY);
		// alignment -1 leaves the choice to tryTuneAlignment
		MapView.LayoutParams lp = (MapView.LayoutParams) mView.getLayoutParams();
		lp.alignment = -1;
		tryTuneAlignment(lp, mView);
		// Runs after the alignment step because the arrow drawable is picked from the final
		// alignment value.
		tryTuneBackground(lp, mView);
		mView.setLayoutParams(lp);
		return this;
	}

	private void tryTuneBackground(MapView.LayoutParams lp, View view) {
		int res;
		// Any alignment not listed, including one still unset, gets the upward arrow also used for
		// TOP_CENTER.
		switch (lp.alignment) {
			default:
			case MapView.LayoutParams.TOP_CENTER:
				res = R.drawable.arrow_poppup_up;
				break;
			case MapView.LayoutParams.BOTTOM_CENTER:
				res = R.drawable.arrow_poppup_down;
				break;
			case MapView.LayoutParams.TOP_LEFT:
				res = R.drawable.arrow_poppup_up_left;
				break;
			case MapView.LayoutParams.TOP_RIGHT:
				res = R.drawable.arrow_poppup_up_right;
				break;
			case MapView.LayoutParams.BOTTOM_LEFT:
				res = R.drawable.arrow_poppup_down_left;
				break;
			case MapView.LayoutParams.BOTTOM_RIGHT:
				res = R.drawable.arrow_poppup_down_right;
				break;
		}

		// The chosen drawable id is cached in a view tag, so reopening with the same alignment
		// skips setBackgroundResource.
		Object idCurrent = view.getTag(R.id.map_bubble_view_background);
		if (!(idCurrent instanceof Integer) || ((int) idCurrent) != res) {
			view.setBackgroundResource(res);
			view.setTag(R.id.map_bubble_view_background, res);
		}
	}

	public void tryTuneAlignment(MapView.LayoutParams lp, View view) {
		// An alignment that is already chosen is kept; open resets it to -1 first so a fresh
		// choice is made.
		if (lp.alignment > 0)
			return;

		Projection proj = getMapView().getProjection();
		proj.toMapPixels(lp.geoPoint, mPoint);
		Rect r0 = proj.getScreenRect();
		Rect r = new Rect(r0);

		// The central band excludes a quarter of the screen width at each side: for a screen 800
		// wide, the band spans x 200 to 600.
		int xMargin = r0.width() / 4;
		r.inset(xMargin, 0);

		if (r.contains((int) mPoint.x, (int) mPoint.y)) {
			if (mPoint.y < r0.centerY()) {
				// top
				lp.alignment = MapView.LayoutParams.TOP_CENTER;
			} else if (m_bAllowBottomCenter) {
				// bottom
				lp.alignment = MapView.LayoutParams.BOTTOM_CENTER;
			}
		}

		// Corner fallback, on an 800 by 1200 screen: a point at (100, 900) lies outside the band,
		// below centerY 600 and left of centerX 400, so it gets BOTTOM_LEFT. A point at exactly x
		// 400 counts as right.
		if (lp.alignment <= 0) {
			if (mPoint.y < r0.centerY()) {
				// top
				if (mPoint.x < r0.centerX()) {
					// top-left
					lp.alignment = MapView.LayoutParams.TOP_LEFT;
				} else {
					// top-right
					lp.alignment = MapView.LayoutParams.TOP_RIGHT;
				}
			} else {
				// bottom
				if (mPoint.x < r0.centerX()) {
					// bottom-left
					lp.alignment = MapView.LayoutParams.BOTTOM_LEFT;
				} else {
					// bottom-right
					lp.alignment = MapView.LayoutParams.BOTTOM_RIGHT;
				}
			}
		}
	}
}
