package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits monitor points into groups (floors, sides). The winner group of a set of records is the
 * group heard by most records; a tie goes to the larger summed power. Records without a group are
 * skipped; with none left the result is Integer.MIN_VALUE.
 */
public abstract class AbstractPointsSepatator {

    public abstract int getGroupForPoint(Record aRecord, boolean aDebug);

    public abstract int getGroupForPoint(String aPoint, boolean aDebug);

    public abstract int getGroupsCount();

    public int getWinnerGroup(ArrayList<Record> records, boolean debug) {
        HashMap<Integer, CntHolder> groups = new HashMap<>();
        for (Record r : records) {
            int group = getGroupForPoint(r, debug);
            if (group == Integer.MIN_VALUE) {
                continue;
            }
            CntHolder cntHolder = groups.get(group);
            if (cntHolder == null) {
                cntHolder = new CntHolder();
                groups.put(group, cntHolder);
            }
            cntHolder.cnt++;
            cntHolder.power += r.mPowerLevel;
        }
        int winner = Integer.MIN_VALUE;
        CntHolder max = null;
        for (Integer group : groups.keySet()) {
            CntHolder cntHolder = groups.get(group);
            if (debug)
                Log.println(0, "group " + group + " cnt = " + cntHolder.cnt + " power = " + cntHolder.power);
            if (max == null || cntHolder.cnt > max.cnt || (cntHolder.cnt == max.cnt && cntHolder.power > max.power)) {
                winner = group;
                max = cntHolder;
            }
        }
        return winner;
    }
}
