package com.zenrera.indoorroute;

/**
 * Points filter by separator networks (Config.pathToPointsFilter). NodeAnn creates it; no job
 * reads it yet.
 */
public class ANNPointsFilter {

    final IMonitorPointsCollection collection;

    public ANNPointsFilter(IMonitorPointsCollection collection) {
        this.collection = collection;
    }
}
