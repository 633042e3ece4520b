/*
 * Shows search results for either a typed query or an area id, both read from the fragment
 * arguments and kept in a per-view DataHolder that is dropped in onDestroyView and rebuilt lazily
 * on next access. onCreateView wires a barcode-aware search view and three source buttons (goods,
 * actions, events). onStart reads which button is checked and calls switchSearchSource, which runs
 * _resetViews. Goods results stay with the inherited catalog page. For actions or events, the
 * fr_search_result container is shown and a FragmentActions child is placed in it. Submitting a
 * new query pops the back stack and relaunches through FragmentCatalogSearch.launch instead of
 * updating this instance.
 */
package com.cynovel.indoorroute.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.actions.ActionsAdapter;
import com.cynovel.indoorroute.app.actions.FragmentActions;
import com.cynovel.indoorroute.app.catalog.FragmentCatalogSearch;
import com.cynovel.indoorroute.app.catalog.FragmentSearchPage;
import com.cynovel.indoorroute.app.ui.BarCodeAwareSearchView;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentSearchResultNew extends FragmentSearchPage
{
    public	enum SEARCH_SOURCE {UNKNOWN, GOODS, ACTIONS, EVENTS}
    /**
     * Holds the view references and query state for one view lifetime, so nothing survives
     * onDestroyView.
     */
    class		DataHolder
	{
		private View 					searchView;
		private View 					frSearchResult;
		private TextView 				tvMessage;
		/**
		 * Boxed so null can mean "not an area search", which _resetViews and onCreateView test
		 * for.
		 */
		private Integer 				areaId;
		private String 					searchRequest;
		private SEARCH_SOURCE 			searchSource					= SEARCH_SOURCE.UNKNOWN;
		private RefreshMenuHandler 		refreshMenuHandler;

		/**
		 * Changes visibility only when it differs from the current state, and does nothing before
		 * the container is found.
		 */
		private void search_result_visible(boolean visible)
		{
			if(frSearchResult != null
					&& frSearchResult.getVisibility() != (visible ? View.VISIBLE : View.GONE))
				frSearchResult.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	private DataHolder 		m_dataHolder;
	/**
	 * Creates the holder on first use, including after onDestroyView cleared it.
	 */
	private DataHolder 		getHolder()
		{return m_dataHolder == null ? m_dataHolder = new DataHolder() : m_dataHolder;}
	
	@Override
	public void onDestroyView()
		{super.onDestroyView(); m_dataHolder = null;}
	@Override
	public void refresh()
		{
			super.refresh();

		}

	@Override
	public void onAdapterCreated(String adapterId, Adapter adapter)
	{
		super.onAdapterCreated(adapterId, adapter);
		// Only the adapter with id "CATALOG" triggers action bar setup; other adapters are passed
		// to the base class alone.
		if(adapterId.equals("CATALOG"))
			tuneActionBar();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//
		// INITIALIZATION
		//
		Bundle 					args 				= getArguments();
		DataHolder 				holder				= getHolder();
		// areaId stays null unless the key is present, so the -1 default is never used; an
		// explicit area id therefore differs from no area.
		holder.areaId                               = args != null && args.containsKey(ARG.SEARCH_AREA_ID.toString()) ? args.getInt(ARG.SEARCH_AREA_ID.toString(), -1) : null;
		holder.searchRequest                        = args == null ? null : args.getString(ARG.SEARCH_REQ.toString());

		//
		// CREATE VIEWS
		//
		View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class creates no view, the holder's view fields stay null and the remaining
        // setup is skipped.
        if(view == null) return null;

		holder.frSearchResult                       = view.findViewById(R.id.fr_search_result);
		holder.tvMessage                            = (TextView)view.findViewById(R.id.tv_catalog_page_message);
		// The message starts hidden with the no-result text preset; later steps swap the text and
		// show it as needed.
		holder.tvMessage.setVisibility(View.GONE);
		holder.tvMessage.setText(R.string.search_no_result);

		View vRoadmapSwitcher                       = view.findViewById(R.id.fr_search_result_switcher);
		if(vRoadmapSwitcher != null)
			vRoadmapSwitcher.setVisibility(Tools.getBoolean(R.bool.bo_search_result_switcher_visible)
					? View.VISIBLE
					: View.GONE);

		// Maps each source button to its SEARCH_SOURCE; ids of other views fall through and do
		// nothing.
		View.OnClickListener onSourceChanged		= new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(v.getId())
				{
					case R.id.bt_search_goods:
						{
							switchSearchSource(SEARCH_SOURCE.GOODS, false);
						}break;
					case R.id.bt_search_actions:
						{
							switchSearchSource(SEARCH_SOURCE.ACTIONS, false);
						}break;
					case R.id.bt_search_events:
						{
							switchSearchSource(SEARCH_SOURCE.EVENTS, false);
						}break;
				}
			}
		};
		{
			AQuery 	q 	= new AQuery(view);

			// Goods starts checked, so onStart picks GOODS unless another button was checked.
			q.id(R.id.bt_search_goods).checked(true).clicked(onSourceChanged);
			q.id(R.id.bt_search_actions).visibility(Tools.getBoolean(R.bool.bo_search_result_actions_visible)
					? View.VISIBLE : View.GONE).clicked(onSourceChanged);
			q.id(R.id.bt_search_events).clicked(onSourceChanged);
		}

        // Inflated without a parent; tuneActionBar later installs it as the action bar's custom
        // view.
        holder.searchView = View.inflate(getActivity(), R.layout.ab_search_view, null);

        BarCodeAwareSearchView v = (BarCodeAwareSearchView)holder.searchView.findViewById(R.id.fr_barcode_aware_search_view);
        v.hideSettingButton();
        v.setListener(new BarCodeAwareSearchView.onSearchRequestEventsListener()
        {
            @Override
            public void onSearchRequestChanged(String request)
            {
                DataHolder holder = getHolder();

                // Any non-empty text hides the message; clearing the field shows the "fill
                // request" prompt.
                if(request != null && !request.isEmpty() )
                    Tools.gonev(holder.tvMessage);
                else
                {
                    if(holder.tvMessage != null)
                    {
                        holder.tvMessage.setText(R.string.search_fill_request);
                        holder.tvMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onSearchRequestSubmited(String request)
            {
                Logger.log("search request[" + request + "] ");
                // Empty submissions are ignored, so an empty query never starts a relaunch.
                if (request.isEmpty())
                    return ;

                Tools.position = 0;

                resetRequest(request);
            }
            @Override
            public void onSearchBarCodeRequested()
            {
                MainActivity 	mainActivity 	= _getMainActivity();
                if(mainActivity != null)
                    mainActivity.showBarcodeScanner();
            }

            // Returns null when the activity is detached, is not a MainActivity, or is finishing,
            // so the scanner is only opened on a live MainActivity.
            private MainActivity _getMainActivity()
            {
                FragmentActivity activity = getActivity();

                return activity != null && activity instanceof MainActivity && !activity.isFinishing() ? ((MainActivity)activity) : null;
            }

        });
        // A refresh from the menu handler rebuilds the result area with the current holder state.
        holder.refreshMenuHandler                   = new RefreshMenuHandler(getActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                _resetViews();
            }
        });
        setHasOptionsMenu(true);

        return view;
	}

    /**
     * The text variant also sets the first pager page title to the search menu label; the area
     * variant below stores only the area id.
     */
    public  static Bundle createSearchArguments(String searchText)
    {
		Bundle args = new Bundle();
		args.putString(ARG.SEARCH_REQ.toString(), searchText);
		args.putString(ARG.PAGER_FIRST_PAGE_TITLE.toString(), Tools.getString(R.string.menu_search));

        return args;
    }
    public  static Bundle createSearchArguments(int areaID)
    {
		Bundle args = new Bundle();
		args.putInt(ARG.SEARCH_AREA_ID.toString(), areaID);
        return args;
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		View v 	= getView();
		if(v == null) return;
		
		AQuery 	q 	= new AQuery(v);
		// Restores the source from whichever button is checked, checking events first, then
		// actions, with goods as the fallback.
		if(q.id(R.id.bt_search_events).isChecked())
			switchSearchSource(SEARCH_SOURCE.EVENTS, true);
		else if(q.id(R.id.bt_search_actions).isChecked())
			switchSearchSource(SEARCH_SOURCE.ACTIONS, true);
		else
			switchSearchSource(SEARCH_SOURCE.GOODS, true);
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}

	int	count = 0;

    /**
     * Stores the new source and always calls _resetViews, even when the source is unchanged.
     */
    public	void	switchSearchSource(SEARCH_SOURCE source, boolean force)
    {
        DataHolder 		holder 	= getHolder();
        holder.searchSource = source;

        count++;

        _resetViews();
    }

	public void     resetRequest_old(String searchRequest)
	{
		DataHolder holder = getHolder();
		if (holder.searchRequest != null
				&& searchRequest != null
				&& holder.searchRequest.equals(searchRequest))
		{
			return;
		}

		holder.areaId 					= null;
		holder.searchRequest 			= searchRequest;
		_resetViews();
	}

	/**
	 * popBackStack is asynchronous, so the count stays fixed during the loop and one pop is queued
	 * per entry. The relaunch passes only SEARCH_REQ, which drops any area id.
	 */
	public void     resetRequest(String searchRequest)
	{
		FragmentManager fm = MainActivity.getActivity().getSupportFragmentManager();
		for(int i = 0; i < fm.getBackStackEntryCount(); ++i)
			fm.popBackStack();
		Bundle b = new Bundle();
		b.putString(ARG.SEARCH_REQ.toString(), searchRequest);
		FragmentCatalogSearch.launch(FragmentSearchResultNew.this,
				FragmentSearchResultNew.class, b);
	}
    /**
     * Needs onCreateView to have run (searchView and tvMessage set) and the fragment to have
     * arguments. For a text search with an empty query, it shows the prompt and returns before
     * touching arguments or child fragments.
     */
    private void     _resetViews()
	{
	    DataHolder          holder                  = getHolder();
        BarCodeAwareSearchView  v                       = (BarCodeAwareSearchView)holder.searchView.findViewById(R.id.fr_barcode_aware_search_view);

	    if(holder.areaId == null)
        {
            if(Tools.isEmpty(holder.searchRequest))
            {
                holder.tvMessage.setText(R.string.search_fill_request);
                holder.tvMessage.setVisibility(View.VISIBLE);
                return;
            }
            else
            if(!v.getSearchRequest().equals(holder.searchRequest))
                v.setSearchRequest(holder.searchRequest, false);
        }

        // Writes the holder state back into this fragment's own arguments. The same Bundle is then
        // handed to the FragmentActions child, so the child also receives DISABLE_OPTION_MENU and
        // TYPE.
        Bundle                  args                    = getArguments();
        args.putBoolean(ARG.DISABLE_OPTION_MENU.toString(), true);

        if(holder.searchRequest == null)
            args.remove(ARG.SEARCH_REQ.toString());
        else
            args.putString(ARG.SEARCH_REQ.toString(), holder.searchRequest);
        if(holder.areaId == null)
            args.remove(ARG.SEARCH_AREA_ID.toString());
        else
            args.putInt(ARG.SEARCH_AREA_ID.toString(), holder.areaId);

        // Goods results come from the inherited catalog page, so the child container is hidden and
        // no child fragment is replaced.
        if(holder.searchSource == SEARCH_SOURCE.GOODS)
            holder.search_result_visible(false);
        else
		{
			holder.search_result_visible(true);
			args.putSerializable(FragmentActions._ARG.TYPE.toString(),
					(holder.searchSource == SEARCH_SOURCE.ACTIONS ? ActionsAdapter.TYPE.ACTIONS : ActionsAdapter.TYPE.EVENTS));
			Fragment            pageSearch                  = new FragmentActions();
			pageSearch.setArguments(args);

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.fr_search_result, pageSearch);
			ft.commit();
		}

	    holder.tvMessage.setVisibility(View.GONE);

        Tools.post(new Runnable()
        {
            @Override
            public void run()
            {
				//skip view resetting
            }
        });

	}
	@Override
	public void onResult(int nRecords)
	{
		super.onResult(nRecords);
		
		DataHolder 	holder 	= getHolder();
		
		// Must run on the UI thread because it touches views; getView() must be non-null here.
		Tools.checkUiThread();
		
		// Zero or negative counts hide the loading indicator and the child container, then show
		// the no-result message; positive counts leave the views as the base class set them.
		if(nRecords < 1)
		{
			getView().findViewById(R.id.fr_loading).setVisibility(View.GONE);
			holder.tvMessage.setText(R.string.search_no_result);
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.search_result_visible(false);
		}
	}
	@Override
	public void tuneActionBar()
	{
		DataHolder 	holder 	= getHolder();

        // Fills the search field from the stored query before the view may be installed.
        if(holder.searchView != null && holder.searchRequest != null)
        {
            BarCodeAwareSearchView  v   = (BarCodeAwareSearchView)holder.searchView.findViewById(R.id.fr_barcode_aware_search_view);
            v.setSearchRequest(holder.searchRequest, false);
        }

        if(holder.searchView != null)
        {
			// The search view becomes the action bar custom view only while
			// FragmentCatalogSearch.LAST_POSITION is zero or below.
			if(FragmentCatalogSearch.LAST_POSITION <= 0)
				setupAvCustomView(holder.searchView);
        }
	}
	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		getHolder();
	}

}
