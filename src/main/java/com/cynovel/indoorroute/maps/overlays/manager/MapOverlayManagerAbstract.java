/*
 * Keeps, per LAYER, the list of overlays currently shown and decides when they are created or
 * dropped, leaving the map-specific work to a subclass. init builds every visible, unfiltered
 * non-POI layer at once, then registers with MapPoiAdapterManager, whose callbacks deliver POI
 * adapters later. Each adapter becomes its own overlay, so one layer can hold several. switchLayer
 * persists the user's choice and then creates or removes that layer's overlays.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.maps.overlays.ILayerOverlay;
import com.cynovel.indoorroute.utils.IRMapPoiAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class MapOverlayManagerAbstract implements MapPoiAdapterManager.Listener
{
    private HashMap<LAYER, LinkedList<ItemizedIconOverlay>> m_layerToOverlay = new HashMap<>();

    /**
     * Must run on the UI thread. A non-empty map means overlays were already built, so a second
     * call returns before creating duplicates.
     */
    public void init()
    {
        Tools.checkUiThread();
        if (m_layerToOverlay.isEmpty() == false)
            return;
        for (LAYER layer : LAYER.values())
        {
            if (layer.shouldBeFiltered()) //! filtering
                continue;

            if (layer.isVisible() == false)
                continue;

            if (layer.isPoi()) //! not ready
                continue;

            //! create simple layers right away
            _crt(null, layer);
        }

        //! handle poi layers
        {
            MapPoiAdapterManager.getInstance().addListener(this);
        }
    }

    @Override
    public void onPoiAdapterFinish()
    {

    }

    /**
     * Called once per non-empty adapter, possibly several times for one layer. Each call appends
     * another overlay to that layer's list rather than replacing the earlier one.
     */
    @Override
    public void onPoiAdapterReceived(final LAYER layer, final IRMapPoiAdapter adapter)
    {
        if (layer.isVisible() == false)
            return;
        _crt(adapter, layer);
    }

    private void _crt(final IRMapPoiAdapter adapter, final LAYER layer)
    {
        LinkedList<ItemizedIconOverlay> lst = m_layerToOverlay.get(layer);
        if (lst == null)
        {
            lst = new LinkedList<>();
            m_layerToOverlay.put(layer, lst);
        }
        final ItemizedIconOverlay overlay;
        if (adapter != null)
            overlay = createPoiOverlay(adapter, layer);
        else
            overlay = createOverlay(layer);

        // An overlay that does not implement ILayerOverlay is only logged and is never attached to
        // the view.
        if (overlay instanceof ILayerOverlay == false)
        {
            Logger.log(new IllegalStateException("overlay should implement ILayerOverlay"));
            return;
        }
        lst.add(overlay);
        addOverlay(overlay);
    }

    private void _remove(final LAYER layer)
    {
        // Removing the map entry first means that switching the layer back on later starts a fresh
        // list. A layer that was never created makes this a no-op.
        final LinkedList<ItemizedIconOverlay> lst = m_layerToOverlay.remove(layer);
        if (lst == null)
            return;
        for (final ItemizedIconOverlay o : lst)
            removeOverlay(o);
    }

    public void switchLayer(final LAYER layer, final boolean turnedOn)
    {
        // Compares against the stored visibility. For example, switching an already visible layer
        // on does nothing and writes nothing.
        if (layer.isVisible() == turnedOn) //! has not changed
            return;
        //! save
        final SharedPreferences prefs = Tools.getSharedPreferences();
        final SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
        // Without preferences the switch is abandoned entirely, so the overlays stay as they are.
        if (editor == null)
            return;
        // apply writes the preference asynchronously, and the overlays change right after without
        // waiting for the write.
        editor.putBoolean(layer.prefsId(), turnedOn).apply();
        if (turnedOn)
            _crt(null, layer);
        else
            _remove(layer);
    }

    public ItemizedIconOverlay getOverlay(final LAYER layer)
    {
        final LinkedList<ItemizedIconOverlay> lst = m_layerToOverlay.get(layer);
        // Only the first overlay of a layer is returned, even when several POI adapters produced
        // more. The result is null when the layer has no list.
        return (lst == null) ? null : lst.getFirst();
    }

    interface LastChanceInitializer
    {
        void init(LAYER layer);
    }

    abstract ItemizedIconOverlay createOverlay(LAYER layer);

    abstract ItemizedIconOverlay createPoiOverlay(IRMapPoiAdapter adapter, LAYER layer);

    abstract FragmentActivity getActivity();

    abstract void addOverlay(ItemizedIconOverlay overlay);

    abstract void removeOverlay(ItemizedIconOverlay overlay);
}
