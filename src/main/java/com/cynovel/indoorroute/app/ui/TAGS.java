/*
 * Enum of tag constants with one value, DLG_PROGRESS_MAIN_ACTIVITY.
 */
package com.cynovel.indoorroute.app.ui;

public enum TAGS {

    //======================================================================
    DLG_PROGRESS_MAIN_ACTIVITY
}
