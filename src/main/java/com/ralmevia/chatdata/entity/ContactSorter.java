/*
 * Orders IChatContact items by top_weight, then sort_key, then version_id, then local_update_time,
 * each key used only when the ones before it tie. An order of 1, which the field starts with and
 * the no-arg constructor keeps, swaps the operands for descending order; any other value gives
 * ascending. Nulls are checked before the swap, so they sort first in either direction.
 */
package com.ralmevia.chatdata.entity;

import java.util.Comparator;

public class ContactSorter implements Comparator<IChatContact> {
    private int order = 1;


    public ContactSorter(int order) {
        this.order = order;
    }

    @Override
    public int compare(IChatContact o1, IChatContact o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }

        IChatContact arg1;
        IChatContact arg2;

        if (order == 1) {
            arg1 = o2;
            arg2 = o1;
        } else {
            arg1 = o1;
            arg2 = o2;
        }
        int topSort = Integer.compare(arg1.getTop_weight(), arg2.getTop_weight());
        if (topSort == 0) {
            int result = Long.compare(arg1.getSort_key(), arg2.getSort_key());
            if (result != 0) {
                return result;
            } else {
                int vSort = Long.compare(arg1.getVersion_id(), arg2.getVersion_id());
                if (vSort != 0) {
                    return vSort;
                }
                return Long.compare(arg1.getLocal_update_time(), arg2.getLocal_update_time());
            }
        } else {
            return topSort;
        }
    }

    public ContactSorter() {
    }
}
