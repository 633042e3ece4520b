/*
 * Builds the main menu screen and, when the bo_search_bar_visible resource flag is set, a search
 * bar that is later placed in the action bar. The static factory creates whatever class
 * ClassProvider registers for the main menu, falling back to a plain FragmentMenu. onCreateView
 * inflates the layout and prepares the search view, and tuneActionBar hands that view to
 * setupAvCustomView. Non-empty submitted queries and barcode requests go to the hosting
 * MainActivity only while it is attached and not finishing.
 */
package com.cynovel.indoorroute.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.app.ui.BarCodeAwareSearchView;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentMenu extends FragmentBase {
	private View m_searchView;

	/**
	 * Only InstantiationException and IllegalAccessException are caught; in those cases the trace
	 * is printed and a plain FragmentMenu is returned. Any other exception from the reflective
	 * call propagates.
	 */
	static public FragmentMenu createFragmentMenu()
	{
		try {
			return ClassProvider.getInstance().CLASS_FRAGMENT_MAIN_MENU.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return new FragmentMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Asks the activity to rebuild its options menu and resets the shared Tools.position to 0
		// each time this view is built.
		getActivity().supportInvalidateOptionsMenu();
		Tools.position = 0;
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		view.findViewById(R.id.tv_debug_mode).setVisibility(View.GONE);

		// When the flag is false, m_searchView stays null and tuneActionBar passes null to
		// setupAvCustomView.
		if(Tools.getBoolean(R.bool.bo_search_bar_visible))
		{
			// Inflated with no parent because it is attached to the action bar by tuneActionBar,
			// not to this fragment's layout.
			m_searchView = View.inflate(this.getActivity(), R.layout.ab_search_view, null);
			BarCodeAwareSearchView searchView = (BarCodeAwareSearchView)m_searchView.findViewById(R.id.fr_barcode_aware_search_view);
			searchView.setListener(new BarCodeAwareSearchView.onSearchRequestEventsListener() {
				@Override
				public void onSearchRequestChanged(String newText) {
				}
				@Override
				public void onSearchRequestSubmited(String newText)
				{
					Logger.log("search request["+newText+"] ");
					// Empty submissions are ignored, so the activity's doSearch never receives an
					// empty string from here.
					if(!newText.isEmpty())
					{
						MainActivity activity = _getMainActivity();
						if(activity!=null)
							activity.doSearch(newText);
					}
				}

				@Override
				public void onSearchBarCodeRequested() {
					MainActivity activity = _getMainActivity();
					if(activity!=null)
						activity.showBarcodeScanner();
				}

				// Returns null when the fragment is detached, the host is not a MainActivity, or
				// the host is finishing, which turns each callback into a no-op.
				private MainActivity _getMainActivity()
				{
					FragmentActivity fragmentActivity = getActivity();
					if(fragmentActivity==null || !(fragmentActivity instanceof MainActivity) || fragmentActivity.isFinishing())
						return null;
					return (MainActivity)fragmentActivity;
				}
			});
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs each time the view is created, including when it is recreated.
		FragmentAgreement.checkAgreementAcceptance(getActivity());
	}

	@Override
	public void tuneActionBar() {
		setupAvCustomView(m_searchView);
	}

	@Override
	public int getBackgroundColor() {
		return 0;
	}

	@Override
	public int getSoftInputMode() {
		// ADJUST_PAN makes the window pan to keep the focused field visible instead of resizing
		// the layout when the keyboard opens.
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	}
}
