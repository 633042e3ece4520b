/*
 * Supplies the action bar's refresh view: onCreateActionView inflates a button and a progress
 * view, wires the click to the listener given at construction and registers with RefreshReceiver,
 * whose switchProgress calls swap the two. When the jitter filter is on, hiding is postponed on
 * the main handler, and each later call cancels that pending hide, so the last state asked for
 * wins. Before the view exists both view fields are null, which Tools.setVisibility ignores.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;

/**
 * The refresh button of the action bar; while a refresh runs (RefreshMenuHandler.notify) it shows
 * a spinner in its place.
 */
public class ActionProviderRefresh extends ActionProvider implements RefreshReceiver.Listener {

    /** With the jitter filter, the spinner outlives a refresh by this long, so back-to-back refreshes don't blink it. */
    private static final int JITTER_DELAY_MS = 500;

    private final Context m_context;
    private final View.OnClickListener m_listener;
    private boolean m_jitterFilter;
    private boolean m_rightPadding;
    private View m_button;
    private View m_progress;

    /**
     * One shared instance, so removeCallbacks in switchProgress can find and cancel a pending
     * delayed hide.
     */
    private final Runnable m_hideProgress = new Runnable() {
        @Override
        public void run() {
            showProgress(false);
        }
    };

    public ActionProviderRefresh(Context context, View.OnClickListener listener) {
        super(context);
        m_context = context;
        m_listener = listener;
    }

    public void enableJitterFilter() {
        m_jitterFilter = true;
    }

    /** For the rightmost item of the action bar. */
    public void enableRightPadding() {
        m_rightPadding = true;
    }

    @Override
    public View onCreateActionView() {
        View view = LayoutInflater.from(m_context).inflate(R.layout.actionprovider_refresh, null);
        // Read only here, so enableRightPadding has to be called before the view is created; only
        // the right padding is replaced.
        if (m_rightPadding)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), Utils.dpToPx(8), view.getPaddingBottom());
        m_button = view.findViewById(R.id.ab_bt_refresh);
        m_progress = view.findViewById(R.id.ab_progress_refresh);
        m_button.setOnClickListener(m_listener);
        // The view starts idle, with the button shown and the spinner gone, until the first
        // switchProgress call.
        showProgress(false);
        RefreshReceiver.getInstance().listen(this);
        return view;
    }

    @Override
    public void switchProgress(boolean show) {
        // E.g. a hide at 0 ms and then a show at 300 ms: the queued hide is removed and the
        // spinner never blinks off.
        Tools.getMainHandler().removeCallbacks(m_hideProgress);
        if (!show && m_jitterFilter)
            Tools.getMainHandler().postDelayed(m_hideProgress, JITTER_DELAY_MS);
        else
            showProgress(show);
    }

    private void showProgress(boolean show) {
        Tools.setVisibility(m_progress, show ? View.VISIBLE : View.GONE);
        Tools.setVisibility(m_button, show ? View.INVISIBLE : View.VISIBLE);
    }
}
