/*
 * Shows the user's indoor position as a pin on a Mapbox map, fed by the shared MapLocationProvider
 * instead of GPS. The constructor attaches a stub location provider and registers the overlay as a
 * listener. Each onMyLocationChanged then does one of three things: it hides the pin for a null
 * point or another floor, jumps straight to an off-route point, or animates an on-route move from
 * the pin's current spot to the new one. Pin moves reach the library's private updateMyLocation by
 * reflection. Tracking-mode changes go to an optional Listener, and the pin image follows the
 * provider's overloaded flag.
 */
package com.cynovel.indoorroute.maps.overlays.mylocation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.SafePaint;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MapOverlayMyLocation extends UserLocationOverlay implements MapLocationProvider.IMyLocationListener
{
	private static final boolean m_smoothEnabled = true;
	/**
	 * Bounds for the accuracy radius taken from a WifiStation's r field; readAccuracy clamps into
	 * this range.
	 */
	public static final float ACC_MIN = 0.015f; 
	public static final float ACC_MAX = 0.08f;
	private Listener m_trackingListener;
	private ValueAnimator m_valueAnimator;
	private final MapView m_mapView;
	private IRPoint m_ptSmooth;
	private SafePaint m_paint;
	private final int m_floorId;
	private int m_currentResource;
	/**
	 * Start and end of the current move, read by the animator's update listener on every frame.
	 */
	private LatLng m_gptFrom;
	private LatLng m_gptTo;
	/**
	 * Advanced only when an animation reaches its last frame, so an interrupted move starts its
	 * accuracy from the last completed one.
	 */
	private float m_accFrom;
	private float m_accTo;
	
	static boolean isMyLocationOverloaded()
	{
		return MapLocationProvider.getInstance().isMyLocationOverloaded();
	}
	
	/**
	 * Use the constructor passing a MapView.
	 */
	public MapOverlayMyLocation(MapView mapView)
	{
		// The constructor cannot pass this to super, so the stub gets only a context and is linked
		// to the overlay right after.
		super(new _ProviderStub(mapView.getContext()), mapView);
		
		m_mapView = mapView;
		m_floorId = MapTools.getFloorId(mapView);
		((_ProviderStub)getMyLocationProvider()).setOverlay(this);
		setDrawAccuracyEnabled(false);
		
		MapLocationProvider.getInstance().addUserLocationListener(this);

		_resetBitmap();
	}
	
	private void _setBitmap(int resource)
	{
		// Skips decoding when the same drawable is already shown, since this runs on every
		// location update and mode change.
		if (m_currentResource == resource) return;
		
		setPersonBitmap(BitmapFactory.decodeResource(Tools.getResources(), resource));
		setPersonHotspot(new PointF(0.5f, 1f)); // bottom centre
		m_currentResource = resource;
	}

	private void _resetBitmap()
	{
		_setBitmap(isMyLocationOverloaded() ? R.drawable.map_pin_me_overloaded : R.drawable.map_pin_me_tracked);
	}
	
	@Override
	public void onMyLocationChanged (IRPoint pt, boolean onRoute)
	{
		m_ptSmooth = pt;
		_resetBitmap();

		// A point on another floor is treated like no point and the pin is hidden; only a null
		// point also stops following.
		if ((pt == null)||(pt.z != m_floorId))
		{
			if (m_valueAnimator != null) m_valueAnimator.cancel();
			updateMyLocation(null, false);
			
			if (pt == null)
			{
				disableFollowLocation();
			}
			m_mapView.invalidate();
			return;
		}
		
		boolean smooth = false;
		// getMyLocation holds the last drawn frame, so the move starts where the pin is now, not
		// where the previous update was heading.
		m_gptFrom = getMyLocation();
		m_gptTo = MapTools.geo(mMapView, pt);
		m_accTo = readAccuracy(pt);
		
		if (m_gptTo == null) throw new IllegalStateException("m_pgt == null");
		
		// Off-route updates jump to the new spot without animating.
		if (!m_smoothEnabled || !onRoute)
		{
			if (m_valueAnimator != null) m_valueAnimator.cancel();
			updateMyLocation(MapTools.crtLocation(m_gptTo.getLatitude(), m_gptTo.getLongitude(), 0, m_accTo), false);
			return;
		}
		
		// With no pin shown yet there is nothing to animate from, so the first fix goes through
		// the library's normal location path.
		if (m_gptFrom == null) 
		{
			super.onLocationChanged(MapTools.crtLocation(m_gptTo, m_accTo), null);
			mMapView.invalidate();
			return;
		}
		
		// an interrupted animation continues linearly from the current position
		if ((m_valueAnimator != null)&&m_valueAnimator.isRunning())
		{
			m_valueAnimator.cancel();
			smooth = true;
		}

		// The fraction runs from 0 to 1 over the short animation duration, and each frame
		// interpolates latitude, longitude and accuracy linearly; for example, fraction 0.5
		// between latitudes 10.0 and 10.2 gives 10.1.
		m_valueAnimator = ValueAnimator.ofFloat(0, 1);
		m_valueAnimator.setDuration(Tools.getResources().getInteger(R.integer.animation_short));
		
		m_valueAnimator.setInterpolator(smooth ? new LinearInterpolator() : new AccelerateDecelerateInterpolator());
		m_valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate (ValueAnimator animation)
			{
				float fraction = animation.getAnimatedFraction();
				double x = m_gptFrom.getLatitude() + (m_gptTo.getLatitude() - m_gptFrom.getLatitude()) * fraction;
				double y = m_gptFrom.getLongitude() + (m_gptTo.getLongitude() - m_gptFrom.getLongitude()) * fraction;
				float acc = m_accFrom + (m_accTo - m_accFrom) * fraction;
				
				updateMyLocation(MapTools.crtLocation(x, y, 0, acc), false);
				mMapView.invalidate();

				// Only the final frame clears the animator and commits the accuracy, so a finished
				// move is not treated as interrupted later.
				if (fraction != 1) return;
				
				m_valueAnimator = null;
				m_accFrom = m_accTo;
			}
		});
		m_valueAnimator.start();
	}

	private float readAccuracy (IRPoint pt)
	{
		// Points other than WifiStation carry no radius and get accuracy 0.
		if (!(pt instanceof WifiStation))
		{
			return 0;
		}
		
		WifiStation st = (WifiStation)pt;
		// For example, r 0.005 becomes 0.015, 0.05 stays 0.05, and 0.2 becomes 0.08.
		return Math.min(Math.max((float)st.r, MapOverlayMyLocation.ACC_MIN), MapOverlayMyLocation.ACC_MAX);
	}

	/**
	 * This and setTrackingMode both let the library change its state first, then notify the
	 * optional listener and refresh the pin image.
	 */
	@Override
	public void disableFollowLocation()
	{
		super.disableFollowLocation();
		
		if (m_trackingListener != null)
		{
			m_trackingListener.onTrackingSwitched(false);
		}
		_resetBitmap();
	}
	
	@Override
	public void setTrackingMode (TrackingMode trackingMode)
	{
		super.setTrackingMode(trackingMode);
		if (m_trackingListener != null)
		{
			m_trackingListener.onTrackingSwitched(trackingMode != TrackingMode.NONE);
		}
		_resetBitmap();
	}

	@Override
	public void onRouteChanged (ArrayList<IRPoint> route, IRPoint point)
	{}

	@Override
	public boolean onSingleTapConfirmed (MotionEvent event, MapView mapView)
	{
		final Location location = getLastFix();
		RectF bounds = getDrawingBounds(m_mapView.getProjection(), location, null);
		
		// A tap inside the pin's drawn bounds shows a toast and consumes the event; null bounds or
		// a tap elsewhere go to the library.
		if ((bounds != null)&&bounds.contains(event.getX(), event.getY()))
		{
			Tools.toast(R.string.map_it_is_your_location);
			return true;
		}

		return super.onSingleTapConfirmed(event, mapView);
	}

	/**
	 * The served overlay keeps updateMyLocation(Location) private; a null location hides the pin.
	 */
	private void updateMyLocation(Location location, boolean unused)
	{
		try
		{
			// The method is looked up on each call, and any reflection failure becomes an
			// IllegalStateException, so a library without this exact method fails on the first
			// update.
			Method update = UserLocationOverlay.class.getDeclaredMethod("updateMyLocation", Location.class);
			update.setAccessible(true);
			update.invoke(this, location);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void setTrackingListener(Listener listener)
	{
		m_trackingListener = listener;
	}

	@Override
	public int getOverlayIndex()
  {
	  return FragmentMap.MAP_LAYER_INDEX_ME;
  }

	public interface Listener
	{
		public void onTrackingSwitched (boolean following);
	}
	
	/**
	 * Location provider that never starts a real source: start reports success, stop does nothing,
	 * and the last known location is the overlay's own last fix, or null before setOverlay.
	 */
	static class _ProviderStub extends GpsLocationProvider
	{
		private MapOverlayMyLocation m_l;

		public _ProviderStub (Context context)
		{
			super(context);
		}
		
		@Override
		public Location getLastKnownLocation()
		{
			return m_l == null ? null : m_l.getLastFix();
		}
		
		@Override
		public void stopLocationProvider()
		{}
		
		@Override
		public boolean startLocationProvider(UserLocationOverlay overlay)
		{
			return true;
		}

		public void setOverlay(MapOverlayMyLocation l)
		{
			m_l = l;
		}
	}
}
