/*
 * Mutable per-page options read from fragment arguments; searchRequestAreaId defaults to -1.
 */
package com.cynovel.indoorroute.app.catalog;

import com.cynovel.indoorroute.app.ui.PathItem;

public class PathItemHolder {
    public PathItem pathItem;
    public boolean bFavorites;
    public String searchRequest;
    public int searchRequestAreaId = -1;
}
