/*
 * Bounded list of records that keeps the strongest power levels, tracking the index and power of
 * the weakest entry. While below maxSize, every record is appended and the minimum is lowered as
 * needed. Once full, a record replaces the weakest only if it is strictly stronger, and the
 * minimum is then rescanned. Example with maxSize 2: after -40 and -70 the minimum is -70 at index
 * 1. Adding -50 replaces it, and the rescan yields -50 at index 1; adding -80 afterwards returns
 * false.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;

public class RecordsArray extends ArrayList<Record> {
    double minPowerLevel = 0;
    int minIdx = -1;
    final int maxSize;

    public RecordsArray() {
        // The capacity and the bound both come from fetchMaxStrongestMonitors.
        super((int) Config.getConfig().fetchMaxStrongestMonitors);
        // 0 (no -m) keeps every record.
        maxSize = Config.getConfig().fetchMaxStrongestMonitors > 0 ? (int) Config.getConfig().fetchMaxStrongestMonitors : Integer.MAX_VALUE;
    }

    public RecordsArray(int capacity) {
        super(capacity);
        maxSize = capacity;
    }

    /**
     * Linear scan for the lowest power. An empty list gives -1, and the first of several equal
     * minima is kept.
     */
    public int updateMinIndex() {
        if (isEmpty()) {
            minIdx = -1;
        } else {
            minIdx = 0;
            minPowerLevel = get(0).mPowerLevel;
            double power;
            for (int i = 1; i < size(); i++) {
                power = get(i).mPowerLevel;
                if (power < minPowerLevel) {
                    minPowerLevel = power;
                    minIdx = i;
                }
            }
        }
        return minIdx;
    }

    public boolean isInsertPossible(double power) {
        if (size() < maxSize) {
            return true;
        } else {
            // Equal power is rejected, matching add, which also needs a strictly greater value.
            return power > minPowerLevel;
        }
    }

    @Override
    public boolean add(Record r) {
        if (size() < maxSize) {
            // While filling, the first record sets the minimum and later ones only lower it.
            if (isEmpty() || r.mPowerLevel < minPowerLevel) {
                minPowerLevel = r.mPowerLevel;
                minIdx = size();
            }
            return super.add(r);
        } else {
            if (r.mPowerLevel > minPowerLevel) {
                set(minIdx, r);
                updateMinIndex();
                return true;
            } else {
                return false;
            }
        }
    }

}
