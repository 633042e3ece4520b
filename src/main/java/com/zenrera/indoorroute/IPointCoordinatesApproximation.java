/*
 * Contract for computing a WifiStation's position from records and for pruning old state.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;

public interface IPointCoordinatesApproximation {
	void cleanOldRecords();
	boolean calcPosition( String ap, WifiStation station, ArrayList<Record> records); 
	boolean approximatePointCoordinates( WifiStation station );
}
