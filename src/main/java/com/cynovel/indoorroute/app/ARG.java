/*
 * Argument keys shared across screens; callers put values into a Bundle under each constant's
 * toString().
 */
package com.cynovel.indoorroute.app;

public enum ARG
{
    FAVORITES_ONLY,
    DISABLE_OPTION_MENU,
    SEARCH_AREA_ID,
    SEARCH_REQ,
    PATH_ITEM,
    PATH_ITEM_LIST,
    MESSAGE_PREFIX,
    MESSAGE_SHOW_SUCCESS_MSG,
    BOOKMARK_PLACE,
    SOCIAL_FRIEND,
    PREFS_SELECTED_MACS,
    CATALOG_PAGE_CLASS,
    PAGER_FIRST_PAGE_TITLE,
    NUMBER_ROOM
}
