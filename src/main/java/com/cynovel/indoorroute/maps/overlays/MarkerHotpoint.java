/*
 * Places named hotpoint pins on the map and lets the user route to them. A Hotpoint is parcelable
 * data holding either a fixed point or a set of area ids, and createMarkers turns it into one
 * MarkerHotpoint for the point or for each known area. Markers that land together can be merged by
 * aggregate, which joins their titles into one popup text. The popup shows that text and starts
 * routing to the marker's area and point.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.IRPoint;
import com.indoorroute.redsquare.R;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class MarkerHotpoint extends MapMarkerAbstract implements IMarkerAggregator {
	private final IRPoint m_pt;
	private final MapArea m_Area;

	@Override
	public boolean aggregate(Marker marker) {
		// Returns false, so the caller keeps the other marker separate, when it is not a hotpoint
		// or has no title; otherwise the titles stack, so "A" then "B" becomes "A\nB".
		if (!(marker instanceof MarkerHotpoint))
			return false;
		
		final String otherTitle = marker.getTitle();
		if (Tools.isEmpty(otherTitle))
			return false;
		
		setTitle(getTitle()+"\n"+otherTitle);
		
		return true;
	}

	protected MarkerHotpoint(MapView mapView, String title, MapArea area, IRPoint pt, int marker) {
		super(mapView, MapTools.geo(mapView, pt));
		Preconditions.checkNotNull(pt);
		m_pt = pt;
		m_Area = area;
		// A marker id of zero or less uses a transparent drawable, so the pin itself draws nothing
		// visible.
		setMarker(Tools.getResources().getDrawable(marker <= 0 ? R.color.transparent : marker));
		setHotspot(HotspotPlace.BOTTOM_CENTER);
		setTitle(title);
	}

	@Override
	protected InfoWindow createTooltip(MapView mapView) {
		return new PopupView(com.indoorroute.redsquare.R.layout.fragment_map_popup_node, mapView, false) {
			@Override
			public void onOpen(Marker iMarker) {
				
				final View view = getView();
				final String _descr = iMarker.getTitle(); 
				final AQuery aq = new AQuery(view);
				aq.id(com.indoorroute.redsquare.R.id.tv_pin_descr).text(_descr).visibility(_descr==null || _descr.isEmpty()? View.GONE : View.VISIBLE);
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here).gone();
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_route_to).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						// m_Area is null for a fixed-point hotpoint, so the route then gets only
						// the point.
						MapLocationProvider.getInstance().router().routeTo(m_Area, m_pt);
					};
				});
				
			}// on open
		};
	}

	@Override
	public IRPoint getIRPoint() {
		return m_pt;
	}

	@Override
	public boolean hasContent() {
		return true;
	}
	
	public static class Hotpoint implements Parcelable {
		protected final int marker;
		protected final IRPoint pt;
		protected final String title;
		protected final HashSet<Integer> areas;
		
		public Hotpoint(String hotpointName, int markerId, HashSet<Integer> hotpointAreas, IRPoint irPoint) {
			pt = irPoint;
			title = hotpointName;
			marker = markerId;
			areas = hotpointAreas;
		}

		/**
		 * Shares the same point object and areas set with the other hotpoint instead of copying
		 * them.
		 */
		protected Hotpoint(Hotpoint other) {
			pt = other.pt;
			title = other.title;
			marker = other.marker;
			areas = other.areas;
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			 // The write order must match the Parcel constructor: the int, the title, the point as
			 // JSON, then the area set.
			 dest.writeInt(marker);
			 dest.writeString(title);
			 dest.writeString(MapTools.IRPointToJson(pt));
			 dest.writeSerializable(areas);
		}
		
		
		 public static final Parcelable.Creator<Hotpoint> CREATOR = new Parcelable.Creator<Hotpoint>() {
		        public Hotpoint createFromParcel(Parcel in) {
		            return new Hotpoint(in);
		        }

				@Override
				public Hotpoint[] newArray(int size) { return  new Hotpoint[size]; }
		        
		 };

		 public Hotpoint(Parcel in) {
			 marker = in.readInt();
			 title = in.readString();
			 pt = MapTools.JsonToIRPoint(in.readString());
			 areas = (HashSet<Integer>) in.readSerializable();
			 // A hotpoint with neither a parsed point nor any area makes the read fail here.
			 Preconditions.checkState(pt != null || (areas != null && !areas.isEmpty()));
		 }

		public List<MarkerHotpoint> createMarkers(final MapView mapView, final PositionTrackerHandler positionTrackerHandler) {
			// Requires either a fixed point or a non-empty area set.
			Preconditions.checkState(pt != null || (areas != null && !areas.isEmpty()));
			if(pt != null) {
				List<MarkerHotpoint> markers = new ArrayList<MarkerHotpoint>(1);
				markers.add(new MarkerHotpoint(mapView, title, null, pt, marker));
				return markers;
			}
			
			// the area nearest to the last known location goes first
			final LinkedList<MarkerHotpoint> result = new LinkedList<MarkerHotpoint>();
			final IRPoint myPt = MapLocationProvider.getInstance().getLastLocation();
			double k = Double.MAX_VALUE;
			for (final Integer areaId : areas ) {
				// Area ids the handler does not know are skipped, so fewer markers than ids can
				// come back.
				final MapArea area = positionTrackerHandler.getAreaForId(areaId);
				if(area == null)
					continue;
				IRPoint pin = null;
				// The pin is the first area marker not at x = 0, y = 0; if there is none, it is
				// the centre of the area's bounding rectangle.
				if(area.markers != null)
					for(IRPoint ir : area.markers) {
						if(ir.x != 0 || ir.y != 0) {
							pin = ir;
							break;
						}
					}
				if(pin == null)
					pin = area.getMBRCenter();
				final MarkerHotpoint marker = new MarkerHotpoint(mapView, title, area, pin, this.marker);

				// Only pins on the same floor as the last location compete. k holds the smallest
				// distance so far; a closer pin goes to the front and the rest go to the back.
				// With distances 30, 10, 20 in set order the list becomes 10, 30, 20, so only the
				// first element is sure to be the nearest.
				if(myPt != null && pin.z == myPt.z) {
					final double h = MapTools.calcDistance(myPt, pin);
					if(h != Double.MAX_VALUE && h < k) {
						k = h;
						result.addFirst(marker);
						continue;
					}
				}
				
				result.addLast(marker);
			}
			return result;
		}

		/**
		 * True only for hotpoints with a fixed point; the floor id argument is not read.
		 */
		public boolean isMyFloor(int objectAtFloorId) {
			return pt != null;
		}
	}
}// class
