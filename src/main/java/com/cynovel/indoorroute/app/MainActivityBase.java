/*
 * Hosts the app's single content container R.id.stub and routes navigation, back handling, key
 * events, barcode scanning and view clicks into it. onCreate builds the layout, sizes the Android
 * 15 bar placeholders from window insets, registers for push and with the server, and adds the
 * menu fragment only on a fresh start. switchFragment and the static fragmentTransaction overloads
 * replace the content of R.id.stub and push each change on the back stack, and a back stack
 * listener then refreshes the action bar back button through tuneBackButton. The static s_activity
 * is set in onResume and cleared in onDestroy, so the static helpers work only while an instance
 * has resumed and not yet been destroyed.
 */
package com.cynovel.indoorroute.app;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.actions.ActionsAdapter;
import com.cynovel.indoorroute.app.actions.FragmentActions;
import com.cynovel.indoorroute.app.catalog.FragmentCatalog;
import com.cynovel.indoorroute.app.catalog.FragmentCatalogSearch;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.app.newsfeed.FragmentBusinessProgram;
import com.cynovel.indoorroute.app.newsfeed.FragmentNewsfeed;
import com.cynovel.indoorroute.app.profile.FragmentProfileSettings;
import com.cynovel.indoorroute.app.profile.FragmentWebView;
import com.cynovel.indoorroute.app.ui.BarCodeAwareSearchView;
import com.cynovel.indoorroute.app.ui.TAGS;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.overlays.manager.MapPoiAdapterManager;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.PermissionsHandler;
import com.cynovel.utilslib.Preconditions;
import com.google.zxing.client.android.CaptureActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainActivityBase extends FragmentActivity
        implements PermissionsHandler.Provider {


    // -------------------------------------

    public static final String BACK_STACK_SEARCH_TAG = "BACK_STACK_SEARCH_TAG";

    /**
     * Last resumed instance; getInstance, getCurrentFragmentManager and the fragmentTransaction
     * helpers all read it, and fragmentTransaction returns null while it is unset.
     */
    private static MainActivityBase s_activity;

    /**
     * Cached state for setupWhiteBackground, so the background is redrawn only when the color or
     * the presence of the title strip changes; the color starts at 0, which equals
     * Color.TRANSPARENT.
     */
    private boolean m_bTitleStripPresent = false;
    private int m_colorBackground;
    /**
     * Set in onCreate and cleared in onDestroy; setupWhiteBackground does nothing while it is
     * null.
     */
    private View m_mainFrame;

    /**
     * Created lazily by onClickHandle from the class that ClassProvider supplies.
     */
    private MainActivityClickHandler clickHandler;

    /**
     * True until onStart and again after onStop; isVisible and isStopped read it.
     */
    private boolean stopped = true;
    private final  IRgcmRegistrar m_gcmRegistrar = new IRgcmRegistrar();

    LinkedHashMap<Integer, String> m_setDebugTop;
    LinkedHashMap<Integer, String> m_setDebugBottom;

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on PIC_BARCODE.
     */
    public static final int PIC_BARCODE = 1;
    public static final int PIC_CONTACT_CALL = 2;
    public static final int PIC_CONTACT_SMS = 3;
    public static final int PIC_CONTACT_EMAIL = 4;

    public static void logDebug(String str, int key)
    {    	logDebug(str, key, false);    }
    
    
    public static void logDebug(String str, int key, boolean bIsTop)
    {
    }
    
    public static MainActivityBase getActivity() {    return getInstance();	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log("onCreate ");
		Tools.formatTimeStampInSecs(System.currentTimeMillis());


		setContentView(R.layout.activity_main);


		// On Android 15 (API 35) and later, the two placeholder views are shown and sized from the
		// window insets so the content stays clear of the system bars.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			final View statusBarPlaceholder = findViewById(R.id.android15statusBarPlaceHolder);
			final View navigationBarPlaceholder = findViewById(R.id.android15navigationBarPlaceHolder);
			navigationBarPlaceholder.setVisibility(View.VISIBLE);
			statusBarPlaceholder.setVisibility(View.VISIBLE);
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
				@NonNull
				@Override
				public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
					// The top placeholder takes the top inset of the caption bar and display
					// cutout combined; with an 80 px cutout at the top, its height becomes 80.
					Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.captionBar() | WindowInsetsCompat.Type.displayCutout());
					ViewGroup.LayoutParams statusBarParams = statusBarPlaceholder.getLayoutParams();
					statusBarParams.height = statusBarInsets.top;
					statusBarPlaceholder.requestLayout();

					Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout());
					ViewGroup.LayoutParams navigationBarParams = navigationBarPlaceholder.getLayoutParams();
					navigationBarParams.height = navigationBarInsets.bottom;
					navigationBarPlaceholder.requestLayout();

					// Returning CONSUMED stops the insets from being dispatched to child views, so
					// the placeholders alone provide the spacing.
					return WindowInsetsCompat.CONSUMED;
				}
			});
		}

        m_mainFrame = findViewById(R.id.fr_main);

		// GCM registration check and catches
		m_gcmRegistrar.register(this);


		// The action bar shows only its custom view, which is where tuneBackButton and
		// onActivityResult look for the back button and the search view.
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
		}

        // Each push or pop re-evaluates whether the back button is shown.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				tuneBackButton(MainActivityBase.this);
			}
		});

        // After recreation the FragmentManager restores the existing fragment, so adding the menu
        // again would place a second one in the container.
        if (savedInstanceState == null) {
           getSupportFragmentManager().beginTransaction()
					.add(R.id.stub, FragmentMenu.createFragmentMenu())
					.commit();
        }

        registerDevice();

        // Position tracking starts out paused.
        PositionTrackerHandler.getInstance().pause(true);

        // Hands any push payload in the launching intent to the push processor; onNewIntent does
        // the same for later intents.
        ClassProvider.getInstance().getPushProcessorSingleton().checkIntent(getIntent());
    }

    /**
     * The back button is enabled when the back stack has at least one entry; at 0 entries the icon
     * is GONE and the frame neither responds nor takes clicks. A click first offers the press to
     * the fragment in R.id.stub through FragmentBase.onBackPressed and pops the stack only when
     * that returns false.
     */
    public static void tuneBackButton(final FragmentActivity activity) {
        boolean backEnabled = activity != null && activity.getSupportFragmentManager().getBackStackEntryCount() >= 1;

        // Null-guards both the activity and its action bar; without a custom view nothing is
        // changed.
        View customAbView = (activity == null ? null : activity.getActionBar()) == null ? null : (activity == null ? null : activity.getActionBar()).getCustomView();
        if(customAbView == null)
            return;
        AQuery q = new AQuery(customAbView);
        q.id(R.id.iv_ab_back_button).visibility(backEnabled ? View.VISIBLE : View.GONE);
        // Each call installs a new listener that captures the back stack state of that moment.
        q.id(R.id.fr_ab_back_button).enabled(backEnabled).clickable(backEnabled).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backEnabled)
                    return;

                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment frag = fm == null ? null : fm.findFragmentById(R.id.stub);
                if ((frag instanceof FragmentBase) && ((FragmentBase) frag).onBackPressed())
                    return; //handled by fragment itself
                fm.popBackStack();
            }
        });
    }

	@Override
	public void onResume() {
		super.onResume();
	
		
		s_activity = this;		
	}


	@Override
	protected void onStop() {

		// Clears the POI adapter cache each time the activity leaves the screen.
		MapPoiAdapterManager.clearCache();

		stopped = true;
		super.onStop();
	}


	@Override
	protected void onStart() {
		super.onStart();

		stopped = false;
	}

	public boolean isVisible() {
		return !isStopped();
	}

	@Override
	protected void onDestroy() {
        m_mainFrame = null;
        
        s_activity = null;
		super.onDestroy();
	}


    /**
     * Created while the activity is constructed, so it posts to that thread; onActivityResult uses
     * it to deliver a scanned code.
     */
    Handler handler = new Handler();

	/**
     * Registers the device at the server and remembers a successful registration.
     */
    private void registerDevice()
    {
		// The flag "registerDeice" is written only after a successful response; the request is
		// skipped only when it is set and the setting_send_registration_info_once resource is
		// true, otherwise it is sent on every onCreate.
		final SharedPreferences prefs = getSharedPreferences("registration", MODE_PRIVATE);
		if(Tools.getBoolean(R.bool.setting_send_registration_info_once) && prefs.getBoolean("registerDeice", false))
			return;

		AQuery q = new AQuery(this);
    	String mac =   Tools.myMac();
        
        // The same device value is sent as the encoded uuid query parameter, as the mac and uuid
        // request parameters and as the mac header.
        String url = "https://" + ClientConfig.getServerIP() + "/api_v1/deviceRegistration";
    	url += "?uuid="+Uri.encode(mac);
    	
    	String prop = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());

    	Map<String, Object> param = new HashMap<String, Object>();

    	param.put("id", ClientConfig.getCurrentObjectID());
    	param.put("mac", mac);
    	param.put("uuid", mac);
    	param.put("room", "1");

    	AjaxCallback<String> cb = new AjaxCallback<String>() {
    		@Override
    		public void callback(String url, String object, AjaxStatus status) {
    			// Only 200 or 201 counts as success; any other status leaves the flag unset, so
    			// the next onCreate tries again.
    			if(status.getCode() == HttpURLConnection.HTTP_CREATED ||
    					status.getCode() == HttpURLConnection.HTTP_OK)
    			{
    				//success - remember that we are now registered
    				SharedPreferences.Editor editor = prefs.edit();
    				editor.putBoolean("registerDeice", true);
    				editor.apply();
    		    }
    			
    		}
    	};

    	cb.header("mac", mac);
    	cb.header("Authorization", prop);
    	
    	q.ajax(url, param, String.class, cb);
    }

	@Override
	public void onRequestPermissionsResult(int permReqCode, String[] permissions, int[] results)
	{
		// Forwarding lets PermissionsHandler deliver the result to the listener passed to
		// PermissionsHandler.check in showBarcodeScanner.
		PermissionsHandler.onRequestPermissionsResult(this, permReqCode, permissions, results); //let a handler know too
		super.onRequestPermissionsResult(permReqCode, permissions, results);
	}

	/**
	 * Passes the new intent to the push processor.
	 */
	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		Logger.log("onNewIntent "+intent);
		// Posted to the main handler, so checkIntent runs only after onNewIntent has returned.
		Tools.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				ClassProvider.getInstance().getPushProcessorSingleton().checkIntent(intent);
			}
		});
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	      
        switch (item.getItemId())
        { 
            // The home item pops one back stack entry.
            case android.R.id.home:
            	getSupportFragmentManager().popBackStack();
            	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    { 
    	// The fragment in R.id.stub gets the key first; returning true consumes the event.
    	FragmentManager auxFM = getSupportFragmentManager();
        Fragment frag = auxFM == null ? null : auxFM.findFragmentById(R.id.stub);
        if ((frag instanceof FragmentBase) && ((FragmentBase)frag).onKeyUp(keyCode, event))
            return true;

    	return super.onKeyUp(keyCode, event);
    }

	public void doSearch(String request)
	{
		// The request text and the first pager page title travel to FragmentCatalogSearch in the
		// arguments; showSearchFragment passes an empty request.
		Bundle args = new Bundle();
        args.putString(ARG.SEARCH_REQ.toString(), request);
        args.putString(ARG.PAGER_FIRST_PAGE_TITLE.toString(), getString(R.string.menu_search));
        
        FragmentCatalogSearch.launch(getSupportFragmentManager().findFragmentById(R.id.stub), FragmentSearchResultNew.class, args);
	}
    
    @Override
	public void onBackPressed() {

    	// At the root, back asks for confirmation and finishes only when the dialog is confirmed;
    	// with any entries on the stack it pops as usual.
    	if(getSupportFragmentManager().getBackStackEntryCount() == 0)
    	{
    		//exit dialog
    		new DialogSimple().confirmed(new Runnable() {
					
					@Override
					public void run() {
						finish();	
					}
				}).descr(R.string.dlg_exit_message).title(R.string.dlg_exit_title).show(getSupportFragmentManager());

    		return;
    	}

		super.onBackPressed();

	}
    
    public void showBarcodeScanner()
    {
        // On denial only a toast is shown. When permission is granted, a progress dialog opens
        // under the tag that onActivityResult later uses to dismiss it, and then the scanner
        // activity starts.
        PermissionsHandler.check(this, this, Manifest.permission.CAMERA, new PermissionsHandler.Listener() {
            @Override
            public void onPermissionsReqResult(final boolean permissionGranted) {
                if(!permissionGranted) {
                    Tools.toast("\u041e\u0442\u043a\u0430\u0437\u0430\u043d\u043e \u0432 \u0434\u043e\u0441\u0442\u0443\u043f\u0435 \u043a \u043a\u0430\u043c\u0435\u0440\u0435.\n\u0414\u043b\u044f \u0447\u0442\u0435\u043d\u0438\u044f QR-\u043a\u043e\u0434\u0430 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043a\u0430\u043c\u0435\u0440\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430.");
                    return; //disabled permissions
                }

                new DialogProgress().show(getSupportFragmentManager(), TAGS.DLG_PROGRESS_MAIN_ACTIVITY.toString());
                Intent intent = new Intent(MainActivityBase.this, CaptureActivity.class);
                startActivityForResult(intent, PIC_BARCODE);
            }
        });
    }

    /**
     * Handles the result of the barcode scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PIC_BARCODE) //scanned barcode (QR Code)
		{
            // Dismissed on every PIC_BARCODE result, including a cancelled scan.
            Tools.post(new Runnable() {
                @Override
                public void run() {
                    DialogProgress.tryDismissByTag(getSupportFragmentManager(), TAGS.DLG_PROGRESS_MAIN_ACTIVITY.toString());
                }
            });

			if (resultCode == RESULT_OK) 
			{
				// handle scan result
				final String barcode = data.getStringExtra("BarcodeKey");
								
				// The search view is looked up in the action bar's custom view; if it is absent or
				// of another type, the scanned code is dropped.
				handler.post(new Runnable() {					
					@Override
					public void run() {
                        ActionBar ab = getActionBar();
                        View customAbView = ab == null ? null : ab.getCustomView();
                        View targetView = customAbView == null ? null : customAbView.findViewById(R.id.fr_barcode_aware_search_view);

                        if(targetView instanceof BarCodeAwareSearchView)
                		{
                			BarCodeAwareSearchView searchView = (BarCodeAwareSearchView)targetView;
                			searchView.setSearchRequest(barcode, true);
                		}
					}
				});
			}
		}

		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * ERROR_VALUE has no case in switchFragment, so it changes nothing.
     */
    public enum FRAGMENT_ID
    {
    	ERROR_VALUE,
    	
    	MENU,    	
		EVENTS,
		ACTIONS,
		CATALOG,
		MAP,
		FRIENDS,
		SETTINGS,
		NEWSFEED,
    	BUSINESS_PROGRAM
    }
    
    /**
     * A new fragment is created only when the one in R.id.stub is of another class, so repeated
     * taps don't stack copies; on FragmentMap, MAP does nothing. EVENTS and ACTIONS both test for
     * FragmentActions, so either does nothing while a FragmentActions is shown. The class's
     * canonical name becomes the back stack entry name.
     */
    public void switchFragment(FRAGMENT_ID fragId, Bundle args)
    {    	
    	Fragment frag = null;
    	
    	Fragment currfrag = getSupportFragmentManager().findFragmentById(R.id.stub);
    	
    	switch (fragId)
		{	
			case MENU:
				if((currfrag == null) || !(currfrag instanceof FragmentMenu))
					frag = FragmentMenu.createFragmentMenu();
				break;

            case EVENTS:
                if((currfrag == null) || !(currfrag instanceof FragmentActions)) {
                    // An empty Bundle is created because fragmentTransaction sets arguments only
                    // when they are non-null, so FragmentActions always receives some.
                    if(args == null)
                        args = new Bundle();

                    frag = new FragmentActions();
                }
                break;

            case ACTIONS:
                if((currfrag == null) || !(currfrag instanceof FragmentActions)) {
                    if(args == null)
                        args = new Bundle();
                    // ACTIONS adds its adapter type; EVENTS leaves the argument out.
                    args.putSerializable(FragmentActions._ARG.TYPE.toString(), ActionsAdapter.TYPE.ACTIONS);
                    frag = new FragmentActions();
                }
                break;

        	
			case CATALOG:				
				if((currfrag == null) || !(currfrag instanceof FragmentCatalog))
					frag = new FragmentCatalog();
				break;
				
			case MAP:
				if((currfrag == null) || !(currfrag instanceof FragmentMap))
					frag = new FragmentMap();
				break;

            case BUSINESS_PROGRAM:
                if((currfrag == null) || !(currfrag instanceof FragmentBusinessProgram))
                    frag = new FragmentBusinessProgram();
                break;

			case FRIENDS:
				if((currfrag == null) || !(currfrag instanceof FragmentFriends))
					frag = new FragmentFriends();
				break;
				
			case SETTINGS:				
				if((currfrag == null) || !(currfrag instanceof FragmentProfileSettings))
					frag = new FragmentProfileSettings();				
				break;

            case NEWSFEED:
                if((currfrag == null) || !(currfrag instanceof FragmentNewsfeed))
                    frag = new FragmentNewsfeed();
                break;
			
			default:
				break;
		}
    	
    	// Nothing is committed once the activity is finishing.
    	if(frag != null && !isFinishing())
		{
			//replacing fragment here
    		fragmentTransaction(getSupportFragmentManager(), frag, args, frag.getClass().getCanonicalName());
		}    	
    }
    
    /* ------ public static helpers to manipulate fragments --- */
    public static Fragment fragmentTransaction(Fragment currfrag, Fragment frag)
	{
		return fragmentTransaction(currfrag, frag, null, null);
	}
	
	/**
	 * Climbs from the given fragment (or, when it is null, from the one in R.id.stub) to its
	 * top-level ancestor, so the replacement uses the manager that owns R.id.stub. A fragment
	 * nested inside a pager fragment in the stub resolves to that pager fragment and its manager.
	 */
	public static Fragment fragmentTransaction(Fragment currfrag, Fragment frag, Bundle args, String title)
	{
        if(currfrag == null)
        {
            Preconditions.checkNotNull(s_activity);
            currfrag = s_activity.getSupportFragmentManager().findFragmentById(R.id.stub);
        }

        Fragment auxFrag = null;
        Fragment auxfragInit = currfrag;
        while(currfrag != null && (currfrag = currfrag.getParentFragment()) != null)
            auxFrag = currfrag;

        currfrag = (auxFrag == null) ? auxfragInit : auxFrag;
        FragmentManager auxFm = currfrag.getFragmentManager();
        
		return fragmentTransaction(auxFm, frag, args, title);
	}
    /* ------ --------------------- */
	
	/**
	 * Main method to display some selected fragment
	 */
	public static Fragment fragmentTransaction(FragmentManager sfm, Fragment frag, Bundle args, String title)
	{
		Fragment auxFrag = frag;
		// Nothing happens and null is returned when there is no fragment or no live activity
		// instance.
		if(auxFrag == null || s_activity == null)
			return null;
		
		if(args != null)
			auxFrag.setArguments(args);

        // A null manager falls back to the activity's own.
        if(sfm == null)
            sfm = getCurrentFragmentManager();

		FragmentTransaction transact = sfm.beginTransaction();
		// Enter and exit animations, then the pop-enter and pop-exit animations used when going
		// back.
		transact.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		
		transact.replace(R.id.stub, auxFrag);
		
		// The back stack entry is named after the title, or after the fragment's toString() when
		// the title is empty.
		String strAdd = title;
		if(Tools.isEmpty(title))
			strAdd = auxFrag.toString();
		 
		// commit only schedules the transaction, so the returned fragment may not be attached yet.
		transact.addToBackStack(strAdd).commit();
		
		return frag;
	}
	
	public static FragmentManager getCurrentFragmentManager()
	{
        Preconditions.checkNotNull(s_activity);

        return s_activity.getSupportFragmentManager();
	}
	
	public void onClickedEvents(View but)
	{
		switchFragment(FRAGMENT_ID.EVENTS, null);
	}
	
	public void onClickedCatalog(View but)
	{
		switchFragment(FRAGMENT_ID.CATALOG, null);
	}

	public void onClickedFavorites(View but)
	{
		FragmentCatalog.launch(getSupportFragmentManager().findFragmentById(R.id.stub), true);
	}

	public void onClickHandle(View v)
	{
		// Created by reflection on first use; if that fails the field stays null, the click is
		// ignored and the next click tries again.
		if(clickHandler == null) {
			try {
				clickHandler = ClassProvider.getInstance().CLASS_MAIN_ACTIVITY_CLICK_HANDLER.newInstance();
				clickHandler.initialize(this);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		if (clickHandler != null) {
			clickHandler.onClick(v);
		}
	}

	public void onClickedFriends(View but)
	{
		switchFragment(FRAGMENT_ID.FRIENDS, null);
	}
	
	public void onClickedMap(View but)
	{
		switchFragment(FRAGMENT_ID.MAP, null);
	}
	
	public void onClickedSettings(View but)
	{
		switchFragment(FRAGMENT_ID.SETTINGS, null);
	}
	
	public void onClickedActions(View but)
	{
		switchFragment(FRAGMENT_ID.ACTIONS, null);
	}
	
	public void onClickedQrCode(View but)
	{
		showBarcodeScanner();
	}

    public void onClickedNewsfeed(View but)
    {
        switchFragment(FRAGMENT_ID.NEWSFEED, null);
    }

    public void onClickedBusinessProgram(View but) {
        switchFragment(FRAGMENT_ID.BUSINESS_PROGRAM, null);
    }

	public void onClickedLogo(View but)
	{
		FragmentWebView.launch(this, R.string.profile_about, R.string.url_main_info);
	}
	
	public void onClickedUlrByTag(View v)
	{
		try {
			Object objectTag = v.getTag();
			// A non-String tag throws ClassCastException, which is caught and printed.
			String strUrl = objectTag == null ? "" : (String)v.getTag();

			// Only URLs that start with "http" are opened, which also covers https.
			if(Tools.isEmpty(strUrl) || !strUrl.startsWith("http"))
				return;

			Tools.intentBrowser(strUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void onClickedUlrByTagInApp(View v)
	{
		try {
			String dlgTitle = "";
			// The dialog title comes from the content description of an ImageView and is empty for
			// any other view.
			if(v instanceof ImageView) {
				CharSequence extraTitle = ((ImageView) v).getContentDescription();
				dlgTitle += extraTitle == null ? "" : extraTitle.toString();
			}
			Object objectTag = v.getTag();
			String strUrl = objectTag == null ? "" : (String)v.getTag();

			if(Tools.isEmpty(strUrl) || !strUrl.startsWith("http"))
				return;

			FragmentWebView.launch(this, dlgTitle, strUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    public void onClickedHomeMenuButton(MenuItem item) {

        // popBackStack is asynchronous, so the loop queues one pop per entry; with 3 entries,
        // three pops are queued and the stack returns to the root.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i=0; i < stackCount; i++) {
            getSupportFragmentManager().popBackStack();
        }

    }

    public void showSearchFragment(MenuItem item) {
        doSearch("");
    }

    /**
     * The argument is used directly as the color of a ColorDrawable. The background is redrawn
     * only when that value or the presence of the pager title strip has changed and the main frame
     * still exists. Color.TRANSPARENT hides the image.
     */
    public void setupWhiteBackground(int colorResourceId)
	{
		boolean bIsShowbusinessProgramTitle = (MainActivityBase.this.findViewById(R.id.pager_title_strip)) != null;			

		if((m_colorBackground != colorResourceId || m_bTitleStripPresent != bIsShowbusinessProgramTitle) && (m_mainFrame != null))
		{			
			m_bTitleStripPresent = bIsShowbusinessProgramTitle;
			m_colorBackground = colorResourceId;
			
			ImageView backImage = (ImageView)findViewById(R.id.fr_white_bg);
			if(backImage == null)
				return;

			backImage.setImageDrawable(new ColorDrawable(m_colorBackground));			
			backImage.setVisibility(m_colorBackground == Color.TRANSPARENT ? View.INVISIBLE : View.VISIBLE);
			
		}	
    }

	public static MainActivityBase getInstance() {
		return s_activity;
	}

	public boolean isStopped() {
		return stopped;
	}
	
}
