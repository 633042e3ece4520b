/*
 * Narrows the Wi-Fi overlay to trackables whose station is a ClientWifiStation with account info
 * for the activity. It draws every one of them with the friend pin and gives each a popup showing
 * the avatar and public name, plus a button that routes to that station.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.ClientWifiStation;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

public class MapOverlayFriends extends MapOverlayWifi {

	@Override
	protected boolean checkTrackableType(TrackableObject obj) {
		// The base overlay's type check must pass before the client-station test is tried.
		if(!super.checkTrackableType(obj))
			return false;
		WifiStation wst = obj.getWifiStation();
		return (wst instanceof ClientWifiStation) &&
				((ClientWifiStation)wst).getInfo(m_activity)!=null;
	}

	public MapOverlayFriends(Activity act, MapView map) {
		super(act, map);
		Logger.log("created overlay Friends");
	}

	@Override
	protected Drawable getMarkerResource(TrackableObject to) {
		// The same drawable for every accepted trackable; `to` is not consulted.
		return Tools.getResources().getDrawable(R.drawable.map_pin_friend_item);
	}

	@Override
	protected PopupView getPopupView(final MapMarkerWifiUser mk, MapView view) {
		// Stations that are not ClientWifiStation get no popup (null).
		if(mk.m_clt instanceof ClientWifiStation){
			final ClientWifiStation clt = (ClientWifiStation)mk.m_clt; 
			return new PopupView(R.layout.fragment_map_popup_friend, view, false) {
				@Override
				public void onOpen(final Marker item) {
					View v = getView();
					// Account info is read again each time the popup opens.
					IRSocialAccountInfo saInfo = clt.getInfo(m_activity);
					AQuery aq = new AQuery(v);
					new AQueryHelper(aq, aq.id(R.id.iv_friend_avatar).getImageView(), saInfo.avatarUrl)
					.width(Tools.getResources().getDimensionPixelSize(R.dimen.thumb_150)).loadImage();
					aq.id(R.id.tv_friend_name).text(saInfo.formatPublicName());
					
					aq.id(R.id.bt_pin_route_to).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closes the popup, then routes to the station object itself rather
							// than to a fixed point.
							mk.closeToolTip();
							MapLocationProvider.getInstance().router().routeTo(clt);
						}
					});
				}
			};
		}
		return null;
	}

	@Override
	public int getOverlayIndex() {
		return FragmentMap.MAP_LAYER_INDEX_FRIENDS;
	}

}
