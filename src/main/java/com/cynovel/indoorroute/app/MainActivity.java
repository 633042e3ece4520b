/*
 * Concrete main activity; all behaviour is inherited from MainActivityBase.
 */
package com.cynovel.indoorroute.app;

public class MainActivity extends MainActivityBase
{
}
