/*
 * Shows search results for either a text request or an area id, with radio buttons to switch
 * between the goods, actions and events sources. View-scoped state lives in a lazily created
 * DataHolder that is dropped in onDestroyView. Every change of request, source or refresh goes
 * through _resetViews. That method writes the current request, area and source type into the
 * fragment's own arguments bundle and replaces the child in fr_search_result with a new
 * FragmentCatalog or FragmentActions built from that bundle. onResult turns a zero count into a
 * no-results message, and the action-bar search view feeds edits and submissions back into this
 * fragment.
 */
package com.cynovel.indoorroute.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.actions.ActionsAdapter;
import com.cynovel.indoorroute.app.actions.FragmentActions;
import com.cynovel.indoorroute.app.catalog.FragmentCatalog;
import com.cynovel.indoorroute.app.ui.BarCodeAwareSearchView;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentSearchResult extends FragmentBase
{
	/**
	 * Holds all state tied to the current view. The fields are filled in onCreateView and are
	 * meaningful only until onDestroyView.
	 */
	class DataHolder
	{
		private SEARCH_SOURCE searchSource = SEARCH_SOURCE.UNKNOWN;
		private View searchView;
		private String searchRequest;
		private Integer areaId;
		private View frSearchResult;
		private TextView tvMessage;
		private RefreshMenuHandler refreshMenuHandler;
	}
	private DataHolder m_dataHolder;
	/**
	 * Created on first use, so a call after onDestroyView yields a fresh holder with source
	 * UNKNOWN and null views.
	 */
	private DataHolder getDataHolder()
	{
		if(m_dataHolder ==null)
			m_dataHolder = new DataHolder();
		return m_dataHolder;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the holder drops references to the destroyed views; the next onCreateView
		// builds a new one.
		m_dataHolder = null;
	}

	public enum SEARCH_SOURCE{ UNKNOWN, GOODS, ACTIONS, EVENTS}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		DataHolder dataHolder = getDataHolder();

		// areaId is null unless the key is present. For example, createSearchArguments(5) gives
		// areaId 5 and a null searchRequest, because that bundle has no SEARCH_REQ.
		dataHolder.areaId = arguments!=null && arguments.containsKey(ARG.SEARCH_AREA_ID.toString()) ? arguments.getInt(ARG.SEARCH_AREA_ID.toString(), -1): null;
		dataHolder.searchRequest = arguments == null?null:arguments.getString(ARG.SEARCH_REQ.toString());

		View view = inflater.inflate(R.layout.fragment_searchresult, container, false);
		dataHolder.frSearchResult = view.findViewById(R.id.fr_search_result);
		dataHolder.tvMessage = (TextView)view.findViewById(R.id.tv_catalog_page_message);
		dataHolder.tvMessage.setVisibility(View.GONE);
		dataHolder.frSearchResult.setVisibility(View.GONE);
		view.findViewById(R.id.fr_search_result_switcher).setVisibility(Tools.getBoolean(R.bool.bo_search_result_switcher_visible)?View.VISIBLE:View.GONE);
		View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_search_events:
                        switchSearchSource(SEARCH_SOURCE.EVENTS, false);
                        break;
                    case R.id.bt_search_actions:
                        switchSearchSource(SEARCH_SOURCE.ACTIONS, false);
                        break;
                    case R.id.bt_search_goods:
                        switchSearchSource(SEARCH_SOURCE.GOODS, false);
                        break;
                }
            }
        };
		AQuery aQuery = new AQuery(view);
		// Goods starts checked, so onStart picks GOODS unless another button is checked.
		aQuery.id(R.id.bt_search_goods).checked(true).clicked(radioClickListener);
		aQuery.id(R.id.bt_search_actions).visibility(Tools.getBoolean(R.bool.bo_search_result_actions_visible)?View.VISIBLE:View.GONE).clicked(radioClickListener);
		aQuery.id(R.id.bt_search_events).clicked(radioClickListener);

		dataHolder.searchView = View.inflate(this.getActivity(), R.layout.ab_search_view, null);
		BarCodeAwareSearchView searchView = (BarCodeAwareSearchView)dataHolder.searchView.findViewById(R.id.fr_barcode_aware_search_view);
		searchView.hideSettingButton();
		searchView.setListener(new BarCodeAwareSearchView.onSearchRequestEventsListener() {
			@Override
			public void onSearchRequestChanged(String newText) {
				DataHolder dataHolder = getDataHolder();
				// Clearing the text hides the results and shows the fill-request prompt. Any
				// non-empty edit hides both until the request is submitted.
				if(newText==null || newText.isEmpty())
				{
					Tools.gonev(dataHolder.frSearchResult);
					if(dataHolder.tvMessage!=null)
					{
						dataHolder.tvMessage.setText(R.string.search_fill_request);
						dataHolder.tvMessage.setVisibility(View.VISIBLE);
					}
					return;
				}
				Tools.gonev(dataHolder.frSearchResult);
				Tools.gonev(dataHolder.tvMessage);
			}
			@Override
			public void onSearchRequestSubmited(String newText) {
				Logger.log("search request["+newText+"] ");
				// Empty submissions are ignored, so the current results stay in place.
				if(!newText.isEmpty())
					resetRequest(newText);
			}
			@Override
			public void onSearchBarCodeRequested() {
				MainActivity activity = _getMainActivity();
				if(activity!=null)
					activity.showBarcodeScanner();
			}

			private MainActivity _getMainActivity()
			{
				FragmentActivity fragmentActivity = getActivity();
				if(fragmentActivity==null || !(fragmentActivity instanceof MainActivity) || fragmentActivity.isFinishing())
					return null;
				return (MainActivity)fragmentActivity;
			}
		});

		// A refresh from the menu handler rebuilds the results through _resetViews. Its menu items
		// are added in onCreateOptionsMenu.
		dataHolder.refreshMenuHandler = new RefreshMenuHandler(getActivity(), new Runnable() {
			@Override
			public void run() {
				_resetViews();
			}
		});
		setHasOptionsMenu(true);
		return view;
	}

    @Override
	public void onStart() {
		super.onStart();
		View view = getView();
		if(view==null)
			return;
		AQuery aQuery = new AQuery(view);
		// Forced, so the child result fragment is rebuilt on every start even when the checked
		// source equals the stored one.
		if(aQuery.id(R.id.bt_search_events).isChecked())
			switchSearchSource(SEARCH_SOURCE.EVENTS, true);
		else if(aQuery.id(R.id.bt_search_actions).isChecked())
			switchSearchSource(SEARCH_SOURCE.ACTIONS, true);
		else
			switchSearchSource(SEARCH_SOURCE.GOODS, true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Text-search arguments: the request plus the title of the first pager page.
	 */
	public static Bundle createSearchArguments(String request)
	{
		Bundle args = new Bundle();
        args.putString(ARG.SEARCH_REQ.toString(), request);
		args.putString(ARG.PAGER_FIRST_PAGE_TITLE.toString(), Tools.getString(R.string.menu_search));
		return args;
	}
	/**
	 * Area-search arguments: only the area id, so onCreateView leaves searchRequest null.
	 */
	public static Bundle createSearchArguments(int areaId)
	{
		Bundle args = new Bundle();
		args.putInt(ARG.SEARCH_AREA_ID.toString(), areaId);
		return args;
	}

	public void switchSearchSource(SEARCH_SOURCE source, boolean _force)
	{
		DataHolder dataHolder = getDataHolder();
		// Re-selecting the current source does nothing unless forced. For example, tapping goods
		// while the source is GOODS skips the rebuild.
		if(dataHolder.searchSource==source && !_force)
			return;
		dataHolder.searchSource = source;
		_resetViews();
	}

	public void resetRequest(String text)
	{
		DataHolder dataHolder = getDataHolder();
		// Only an identical non-null request is skipped. For example, "milk" then "milk" does
		// nothing, while "milk" then "bread" rebuilds. Any new text clears areaId, so a text
		// search replaces an area search.
		if(!((dataHolder.searchRequest!=null && text!=null && dataHolder.searchRequest.equals(text))))
		{
			dataHolder.areaId = null;
			dataHolder.searchRequest = text;
			_resetViews();
		}
	}

	private void _resetViews()
	{
		DataHolder dataHolder = getDataHolder();
		BarCodeAwareSearchView searchView = (BarCodeAwareSearchView)dataHolder.searchView.findViewById(R.id.fr_barcode_aware_search_view);
		// An area search skips the request check. A text search with an empty request shows the
		// prompt instead of results.
		if(dataHolder.areaId ==null)
		{
			if(Tools.isEmpty(dataHolder.searchRequest))
			{
				dataHolder.tvMessage.setText(R.string.search_fill_request);
				dataHolder.tvMessage.setVisibility(View.VISIBLE);
				dataHolder.frSearchResult.setVisibility(View.GONE);
				return;
			}
			// The search bar text is rewritten only when it differs from the stored request.
			if(!searchView.getSearchRequest().equals(dataHolder.searchRequest))
				searchView.setSearchRequest(dataHolder.searchRequest, false);
		}

        // The fragment's own bundle is updated in place and later given to the child. The stored
        // request and area therefore also persist here, and onCreateView reads them back when the
        // view is recreated.
        Bundle arguments = getArguments();
        arguments.putBoolean(ARG.DISABLE_OPTION_MENU.toString(), true);
		if (dataHolder.searchRequest == null)
			arguments.remove(ARG.SEARCH_REQ.toString());
		arguments.putString(ARG.SEARCH_REQ.toString(), dataHolder.searchRequest);
        if (dataHolder.areaId == null)
            arguments.remove(ARG.SEARCH_AREA_ID.toString());
        else
            arguments.putInt(ARG.SEARCH_AREA_ID.toString(), dataHolder.areaId);

		Fragment fragmentById;

		if(dataHolder.searchSource==SEARCH_SOURCE.GOODS)
			fragmentById = new FragmentCatalog();
		else
		{
            // Any source other than ACTIONS, including UNKNOWN, maps to the EVENTS type.
            ActionsAdapter.TYPE actionsType = dataHolder.searchSource== SEARCH_SOURCE.ACTIONS ? ActionsAdapter.TYPE.ACTIONS : ActionsAdapter.TYPE.EVENTS;

            arguments.putSerializable(FragmentActions._ARG.TYPE.toString(), actionsType);
            fragmentById = new FragmentActions();
        }

		fragmentById.setArguments(arguments);

		// A new child is created on every reset and replaces whatever the container held.
		getChildFragmentManager().beginTransaction().replace(R.id.fr_search_result, fragmentById).commit();

		dataHolder.tvMessage.setVisibility(View.GONE);
		dataHolder.frSearchResult.setVisibility(View.VISIBLE);
		// refreshActivityState is handed to Tools.post instead of being called inline.
		Tools.post(new Runnable() {
			@Override
			public void run() {
				refreshActivityState();
			}
		});

	}

	public void onResult(int foundCount)
	{
		DataHolder dataHolder = getDataHolder();
		// Must run on the UI thread, which Tools.checkUiThread checks. A count of 1 or more leaves
		// the results visible, while 0 or less shows the no-results message and hides them.
		Tools.checkUiThread();

		if(foundCount>=1)
			return;
		dataHolder.tvMessage.setText(R.string.search_no_result);
		dataHolder.tvMessage.setVisibility(View.VISIBLE);
		dataHolder.frSearchResult.setVisibility(View.GONE);
	}

	@Override
	public void tuneActionBar()
	{
		DataHolder dataHolder = getDataHolder();
		// Puts the stored request back into the search bar each time the action bar is tuned, then
		// installs the bar.
		if(dataHolder.searchView!=null && dataHolder.searchRequest!=null)
			((BarCodeAwareSearchView)dataHolder.searchView.findViewById(R.id.fr_barcode_aware_search_view)).setSearchRequest(dataHolder.searchRequest, false);
		setupAvCustomView(dataHolder.searchView);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		DataHolder dataHolder = getDataHolder();
		// Reached because onCreateView calls setHasOptionsMenu(true), which also creates
		// refreshMenuHandler before this runs.
		dataHolder.refreshMenuHandler.onCreateOptionsMenu(menu, inflater);
	}
}
