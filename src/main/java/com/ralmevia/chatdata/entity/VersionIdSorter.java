/*
 * Orders messages by version_id and falls back to seq_id when the versions match. Order 1 swaps
 * the operands so both keys run descending; any other value runs ascending. Nulls come first in
 * either direction.
 */
package com.ralmevia.chatdata.entity;

import java.util.Comparator;

public class VersionIdSorter implements Comparator<IChatMessage> {

    private static final String TAG = "MessageSorter";
    private int order = 0;

    public VersionIdSorter(int order) {
        this.order = order;
    }


    @Override
    public int compare(IChatMessage o1, IChatMessage o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }

        IChatMessage arg1;
        IChatMessage arg2;
        if (order == 1) {
            arg1 = o2;
            arg2 = o1;
        } else {
            arg1 = o1;
            arg2 = o2;
        }

        // Example with order 1: versions 4 and 9 become Long.compare(9, 4), which is 1, so the
        // message with version 9 is placed ahead.
        int comparator = Long.compare(arg1.getVersion_id(), arg2.getVersion_id());
        if(comparator == 0){
            return Long.compare(arg1.getSeq_id(), arg2.getSeq_id());
        }else {
            return comparator;
        }
    }

    public VersionIdSorter() {
    }
}
