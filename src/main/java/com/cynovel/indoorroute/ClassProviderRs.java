package com.cynovel.indoorroute;

import com.cynovel.indoorroute.app.FragmentMenuRs;

/**
 * The RedSquare build: its main menu has the open Wi-Fi flow (FragmentMenuRs); the click handler
 * and push processor are the common ones.
 */
public class ClassProviderRs extends ClassProvider
{
	public ClassProviderRs()
	{
		CLASS_FRAGMENT_MAIN_MENU = FragmentMenuRs.class;
	}
}
