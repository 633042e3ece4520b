/*
 * Declares one method that gives an implementor a view resource id.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

public interface IReplaceViewResource {

    void setViewResource(int viewId);

}
