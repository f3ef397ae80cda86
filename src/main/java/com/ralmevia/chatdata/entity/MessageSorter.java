/*
 * Orders messages by msgid and, when two share a msgid, by seq_id. Order 1 swaps the operands so
 * both keys run descending; any other value, including the no-arg default of 0, runs ascending.
 * Nulls come first in either direction.
 */
package com.ralmevia.chatdata.entity;

import java.util.Comparator;

public class MessageSorter implements Comparator<IChatMessage> {

    private static final String TAG = "MessageSorter";
    private int order = 0;

    public MessageSorter(int order) {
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

        // Example, ascending: msgid 7 with seq 2 against msgid 7 with seq 5 ties here, falls
        // through to seq_id and gives -1, so the seq 2 message sorts first.
        int sItem = Long.compare(arg1.getMsgid(), arg2.getMsgid());
        if(sItem != 0){
            return sItem;
        }

        /**
         *  msgid 相同时使用 seq_id 辨别
         * */
        return Long.compare(arg1.getSeq_id(), arg2.getSeq_id());
    }

    public MessageSorter() {
    }
}
