/*
 * Keeps one pin per bookmarked place on the floor that was current when the overlay was built. The
 * pins are driven entirely by the MapBookmarksHandler.Listener returned from getListener. Added
 * places on other floors are ignored, removed places lose their pin and clear focus, and commit
 * redraws the map. Each pin's popup binds its views on open and shows the description, an optional
 * photo and data-fetch progress, with buttons to delete, route to, share, change the photo and
 * open properties. While open, it follows changes to the place through a Place.Listener that
 * onClose silences.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.bookmarks.FragmentBookmarkProperties;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.HashMap;

//overlay of bookmark markers on the current floor
public class MapOverlayBookmarks extends ItemizedIconOverlay implements ILayerOverlay{

	private final MapView m_mapView;
	private final int m_floorId;
	private final MapBookmarksHandler.Listener m_listenerFavorites;
	/**
	 * Lets removed() find the pin for a place. Lookup goes through the Place's equals and
	 * hashCode.
	 */
	HashMap<MapBookmarksHandler.Place, MapMarkerBookmark> m_set = new HashMap<MapBookmarksHandler.Place, MapMarkerBookmark>();

	public MapOverlayBookmarks(final MapView mv) {
		super(mv.getContext(), new ArrayList<Marker>(),
			new OnItemGestureListener<Marker>() {
				@Override
				public boolean onItemSingleTapUp(int index, Marker mk) {
					mv.selectMarker(mk);
					return true;
				}

				@Override
				public boolean onItemLongPress(int index, Marker item) {
					return true;
				}
				});

		m_mapView = mv;
		m_floorId = MapTools.getFloorId(mv);
		
		m_listenerFavorites = new MapBookmarksHandler.Listener() {
			@Override
			public void removed(MapBookmarksHandler.Place place) {
				// Places that never got a pin, such as those on another floor, end here without
				// touching the overlay.
				MapMarkerBookmark marker = m_set.remove(place);
				if(marker==null)
					return;
				removeItem(marker);
				// Clears focus so the removed pin does not stay focused.
				setFocus(null);
			}
			@Override
			public void added(MapBookmarksHandler.Place place, boolean select) {
				// Compares the place's floor with the one captured at construction, so a later
				// floor change needs a new overlay.
				if(place.getIRPoint().z!=m_floorId)
					return;
				final MapMarkerBookmark mk = new MapMarkerBookmark(m_mapView, place);
				m_set.put(place, mk);
				MapOverlayBookmarks.this.addItem(mk);
				
				// Selection happens only after the pin is in the overlay.
				if(select)
					m_mapView.selectMarker(mk);
			}
			@Override
			public void begin() {
			}
			@Override
			public void commit() {
				// Redraws are done here rather than in added or removed; begin does nothing.
				m_mapView.invalidate();
			}
		};
	}
	
	@Override
	public LAYER whichLayer() {
		return LAYER.BOOKMARKS;
	}
	
	/**
	 * Same fragment lookup as in MapMarkerAbstract; the popup buttons use it and skip their action
	 * when it yields null.
	 */
	protected FragmentMap _getFragmentMap(){
		Fragment f = ((FragmentActivity)m_mapView.getContext()).getSupportFragmentManager().findFragmentById(R.id.stub);
		return f instanceof FragmentMap ? (FragmentMap)f : null;
	}
	
	public class MapMarkerBookmark extends MapMarkerAbstract {
		
		private final MapBookmarksHandler.Place m_place;

		public MapMarkerBookmark(MapView view, MapBookmarksHandler.Place place) {
			// The pin is placed at the place's indoor point converted to map coordinates for this
			// view.
			super(view, MapTools.geo(view, place.getIRPoint()));
			setMarker(Tools.getResources().getDrawable(R.drawable.map_pin_bookmark));
			setHotspot(HotspotPlace.BOTTOM_CENTER);
			setTitle(Tools.getString(R.string.bookmark));
			setDescription(place.getDescr());
			m_place = place;
		}

		/**
		 * Updates the bookmark's stored indoor coordinates before moving the pin, so the bookmark
		 * and the pin keep the same position.
		 */
		@Override
		public void setPoint(LatLng geoPoint) {
			// m_place is still null while the superclass constructor runs, so a call made then
			// only moves the pin.
			if(m_place != null)
				m_place.setCoordinates(MapTools.geo2irxy(m_mapView, geoPoint));
			super.setPoint(geoPoint);
		}

		/**
		 * Set when the popup opens and nulled on close. onClose only clears this field, so the
		 * description and photo callbacks check it to ignore later events.
		 */
		private MapBookmarksHandler.Place.Listener m_placeListener;

		/**
		 * These view references are null until the first onOpen binds them.
		 */
		private View mCoverFrame = null;
		private ImageView mCoverView = null;
		private TextView mDescriptionView = null;
		private TextView mDescriptionView2 = null;
		private View mDataFetchingActivity = null;
		
		/**
		 * Does nothing before the popup views are bound. A null or empty path shows the text-only
		 * description and hides the photo frame; otherwise it loads a thumb_150-wide image and
		 * shows the frame instead. Exceptions are printed and swallowed.
		 */
		private void setupCoverOnImageView(AQuery aq, String path){
			try {
				if(mCoverView==null || mCoverFrame==null)
					return;
				if(path==null || path.isEmpty()){
					aq.id(mDescriptionView2).visible();
					aq.id(mCoverFrame).gone();
					return;
				}
				new AQueryHelper(aq, mCoverView, path).width(Tools.getResources().getDimensionPixelSize(R.dimen.thumb_150)).loadImage();
				aq.id(mDescriptionView2).gone();
				aq.id(mCoverFrame).visible();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected InfoWindow createTooltip(MapView view){
			return new PopupView(R.layout.fragment_map_popup_bookmark, view, false) {
				@Override
				public void onOpen(final Marker item) {
					View v = getView();
					mCoverFrame = v.findViewById(R.id.fr_bookmark_photo);
					mCoverView = (ImageView) v.findViewById(R.id.iv_bookmark_photo);
					mDescriptionView = (TextView) v.findViewById(R.id.tv_pin_descr);
					mDescriptionView2 = (TextView) v.findViewById(R.id.tv_pin_descr_no_image);
					mDataFetchingActivity = v.findViewById(R.id.pb_bookmark_datafetching_activity);

					AQuery aq = new AQuery(v);
					
					String descr = m_place.getDescr();
					aq.id(mDescriptionView).text(descr);
					aq.id(mDescriptionView2).text(descr);
					
					setupCoverOnImageView(aq, m_place.getPhotoPath());
					
					// Shows the fetch state as it is when the popup opens; later changes arrive
					// through onDataFetch.
					mDataFetchingActivity.setVisibility(m_place.isDataFetchInProgress()?View.VISIBLE:View.GONE);
					
					aq.id(R.id.bt_pin_remove).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup is closed before the delete request is handed to the
							// editor.
							closeToolTip();
							FragmentMap frm = _getFragmentMap();
							if(frm!=null)
								MapBookmarksHandler.Editor.requestDeleteBookmark(frm, m_place, false);
						}
					});
					
					aq.id(R.id.bt_pin_route_to).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeToolTip();
							// Routes to the place's indoor point through the router of the shared
							// MapLocationProvider instance.
							MapLocationProvider.getInstance().router().routeTo(m_place.getIRPoint());
						}
					});

					aq.id(R.id.bt_send_bookmark).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							View root = getView();
							// The share dialog needs the popup root's context to be a
							// FragmentActivity; the popup closes either way.
							Context ctx = root==null ? null : root.getContext();
							if(ctx instanceof FragmentActivity)
								MapBookmarksHandler.Editor.createShareInfoHelper((FragmentActivity) ctx, m_place).showDialog();
							closeToolTip();
						}
					});
					
					// Unlike remove and route, this keeps the popup open, so a new photo reaches
					// it through onPhotoChanged.
					aq.id(R.id.bt_choose_photo).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FragmentMap frm = _getFragmentMap();
							if(frm!=null)
								MapBookmarksHandler.Editor.changePhoto(frm, m_place);
						}
					});
					
					aq.id(R.id.bt_properties).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FragmentMap frm = _getFragmentMap();
							if(frm!=null)
								FragmentBookmarkProperties.launch(frm, m_place);
						}
					});
					
					// Tapping the photo frame opens the same properties screen as the properties
					// button.
					aq.id(mCoverFrame).clickable(true).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FragmentMap frm = _getFragmentMap();
							if(frm!=null)
								FragmentBookmarkProperties.launch(frm, m_place);
						}
					});
					
					
					m_placeListener = new MapBookmarksHandler.Place.Listener() {
						@Override
						public void onDescrChanged(String descr) {
							if(m_placeListener==null) 
								return;	//removed
							mDescriptionView.setText(descr);
							mDescriptionView2.setText(descr);
						}
						@Override
						public void onPhotoChanged(String photoPath) {
							if(m_placeListener==null)
								return;
							// Only non-null paths are applied here.
							if(mCoverView!=null && photoPath!=null){
								setupCoverOnImageView(new AQuery(mCoverView), photoPath);
							}
						}
						@Override
						public void onDataFetch(boolean flag) {
							// Updates the progress view whenever it is bound, without the closed
							// check the other callbacks use.
							if(mDataFetchingActivity!=null)
								mDataFetchingActivity.setVisibility(flag?View.VISIBLE:View.GONE);
						}
					};
					m_place.addListener(m_placeListener);
				}
				
				@Override
				public void onClose() {
					// Cleared before the superclass closes the window.
					m_placeListener = null;
					super.onClose();
				}
			};
		}

		@Override
		public IRPoint getIRPoint() {
			// Null while the constructor is still running.
			return m_place==null ? null : m_place.getIRPoint();
		}

		@Override
		public boolean hasContent() {
			// Bookmark pins always pass MapOverlayAbstract-style hit tests, so they can be tapped.
			return true;
		}
	}

	@Override
	public int getOverlayIndex() {
		return FragmentMap.MAP_LAYER_INDEX_BOOKMARKS;
	}
	
	/**
	 * Pins are created only in this listener's added(), so nothing appears until the listener is
	 * registered with the bookmarks source.
	 */
	public MapBookmarksHandler.Listener getListener() {
		return m_listenerFavorites;
	}
}
