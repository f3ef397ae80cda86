/*
 * Orders MessageBlock ranges by min_msg_id alone: order 1 swaps the operands for descending, and
 * any other value, including the no-arg default of 0, gives ascending. Nulls sort first in both
 * directions, and two blocks with the same start compare equal whatever their max_msg_id.
 */
package com.ralmevia.chatdata.entity;

import java.util.Comparator;

public class MessageBlockSorter implements Comparator<MessageBlock> {

    private static final String TAG = "MessageSorter";
    private int order = 0;

    public MessageBlockSorter(int order) {
        this.order = order;
    }


    @Override
    public int compare(MessageBlock o1, MessageBlock o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }
        MessageBlock arg1;
        MessageBlock arg2;
        if (order == 1) {
            arg1 = o2;
            arg2 = o1;
        } else {
            arg1 = o1;
            arg2 = o2;
        }
       return Long.compare(arg1.min_msg_id, arg2.min_msg_id);
    }

    public MessageBlockSorter() {
    }
}
