/*
 * A Spinner that lists the building's floors from the shared Config and translates between list
 * positions and floor ids. resetFloors rebuilds the adapter from the Config floors map in its key
 * order and preselects the row whose key equals the requested id. getFloorId reads the id back out
 * of the adapter row at a position, and the dropdown rows use it to mark the floor that the last
 * known location lies on. The static helpers answer floor questions from Config without needing an
 * instance.
 */
package com.cynovel.indoorroute.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Widget for selecting current map's floor level
 */
public class FloorChooserView extends Spinner {


    /**
     * Each constant's toString ("TITLE", "ID") is the map key shared by the rows built in
     * resetFloors, the adapter's from-array and the lookup in getFloorId.
     */
    private enum KEY {
        TITLE,
        ID
    }
    /**
     * Kept for the string resource lookup and for constructing the adapter in resetFloors.
     */
    private final Context m_ctx;

    public FloorChooserView(Context context) {
        super(context);
        m_ctx = context;
    }

    public FloorChooserView(Context context, int mode) {
        super(context, mode);
        m_ctx = context;
    }

    public FloorChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
    }

    public FloorChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_ctx = context;
    }

    public FloorChooserView(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        m_ctx = context;
    }

    /**
     * Reads the configured absoluteBuildingFloors value rather than counting the entries of the
     * floors map.
     */
    public static int getFloorsCount() {
        return Config.getConfig().absoluteBuildingFloors;
    }

    public static String getSingleFloorTitle() {
        TreeMap<Integer, Config.Floor> floors = Config.getConfig().floors;
        // A title is returned only when exactly one floor is configured; a null map, zero floors
        // or several floors all give an empty string.
        if (null != floors && floors.size() == 1) {
            Integer key = floors.keySet().iterator().next();
            Config.Floor floor = floors.get(key);
            return floor.floorName;
        }
        return "";
    }


    public void resetFloors(int floorIdSelected) {
        List<Map<String, Object>> logos = new ArrayList<>();

        // posSelect stays 0 when no floor key matches floorIdSelected, so the first floor ends up
        // selected.
        int posSelect = 0;
        int    posIdx    = 0;


        Iterator<Integer> iterator = Config.getConfig().floors.keySet().iterator();
        while (iterator.hasNext()) {
            Integer i = iterator.next();
            Config.Floor floor = Config.getConfig().floors.get(i);

            String title = floor.floorName;
            // An empty name is turned into null so the next step substitutes the formatted
            // resource string; for example, key 3 with an empty name is shown as floorchooser_item
            // formatted with 3.
            if (title.isEmpty()) {
                title = null;
            }

            Map<String, Object> item = new HashMap<>();

            item.put(KEY.TITLE.toString(), null == title || title.isEmpty() ? m_ctx.getString(R.string.floorchooser_item, i) : title);
            item.put(KEY.ID.toString(), i);
            logos.add(item);
            if (i == floorIdSelected) {
                posSelect = posIdx;
            }
            posIdx++;
        }
        SimpleAdapter mAdapter = new SimpleAdapter(
                m_ctx,
                logos,
                android.R.layout.simple_spinner_item,
                new String[]{KEY.TITLE.toString()},
                new int[]{android.R.id.text1}) {
            // Uses the app's own dropdown layout, which is the only place the selection marker
            // view can exist; rows without it are returned unchanged.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropdownView = super.getDropDownView(position, convertView, parent);
                View ivSel        = dropdownView.findViewById(R.id.iv_floor_dropdown_selected);
                if (null == ivSel) {
                    return dropdownView;
                }
                // This is asked each time a row is bound, so the marker follows the location as of
                // when the dropdown is drawn, not as of resetFloors.
                IRPoint lastLocation = MapLocationProvider.getInstance().getLastLocation();

                // marks the floor the user is currently located on
                ivSel.setVisibility(lastLocation != null && getFloorId(position) == lastLocation.z ? View.VISIBLE : View.GONE);
                return dropdownView;
            }
        };

        // Only the open dropdown uses the app layout; the closed spinner keeps the platform
        // simple_spinner_item.
        mAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Logger.log("\t floorIdSelected[" + floorIdSelected + "] posSelect[" + posSelect + "] ");

        // The adapter has to be set before setSelection, so that posSelect indexes the new rows.
        setAdapter(mAdapter);
        setSelection(posSelect);
    }

    /**
     * Returns -1 when the item at the position is not a row map built by resetFloors.
     */
    public int getFloorId(int position) {
        Object o = getAdapter().getItem(position);
        if (o instanceof Map){
            return (Integer)((Map<String, ?>) o).get(KEY.ID.toString());
        }
        return -1;
    }


}
