/*
 * Orders messages by msgid alone: order 1 swaps the operands for descending, and any other value,
 * including the no-arg default of 0, gives ascending. Nulls are handled before the swap, so they
 * come first either way; messages with equal msgid compare equal, so a stable sort keeps their
 * input order.
 */
package com.ralmevia.chatdata.entity;

import java.util.Comparator;

public class MessageMsgIdSorter implements Comparator<IChatMessage> {

    private static final String TAG = "MessageSorter";
    private int order = 0;

    public MessageMsgIdSorter(int order) {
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
       return Long.compare(arg1.getMsgid(), arg2.getMsgid());
    }

    public MessageMsgIdSorter() {
    }
}
