/*
 * A single catch-all callback that takes and returns an untyped object.
 */
package com.cynovel.indoorroute.utils;

public interface IUniversalIface
{
	Object onSomethingHappened(Object obj);
}
