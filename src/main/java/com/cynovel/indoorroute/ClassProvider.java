package com.cynovel.indoorroute;

import com.cynovel.indoorroute.app.BuildConfig;
import com.cynovel.indoorroute.app.FragmentMenu;
import com.cynovel.indoorroute.app.MainActivityClickHandler;
import com.cynovel.indoorroute.app.PushProcessor;
import com.cynovel.indoorroute.app.messages.MessagesListAdapter;

/**
 * The classes one build (flavour) of the app puts in place of the common ones. The build names its
 * provider in BuildConfig.CLASS_PROVIDER; a subclass changes the fields in its constructor.
 */
public class ClassProvider
{
	private static ClassProvider s_instance;

	public Class<? extends FragmentMenu> CLASS_FRAGMENT_MAIN_MENU = FragmentMenu.class;
	public Class<? extends MainActivityClickHandler> CLASS_MAIN_ACTIVITY_CLICK_HANDLER = MainActivityClickHandler.class;
	public Class<? extends MessagesListAdapter> CLASS_MESSAGES_ADAPTER = MessagesListAdapter.class;
	/** A FragmentCatalogPage subclass; null means FragmentCatalogPage itself. */
	public Class CLASS_FRAGMENT_CATALOG_PAGE = null;

	private PushProcessor m_pushProcessor;

	public static synchronized ClassProvider getInstance()
	{
		if (s_instance == null) {
			try {
				s_instance = BuildConfig.CLASS_PROVIDER.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("can't create " + BuildConfig.CLASS_PROVIDER, e);
			}
		}
		return s_instance;
	}

	public synchronized PushProcessor getPushProcessorSingleton()
	{
		if (m_pushProcessor == null)
			m_pushProcessor = createPushProcessor();
		return m_pushProcessor;
	}

	protected PushProcessor createPushProcessor()
	{
		return new PushProcessor();
	}
}
