/*
 * Holds contacts as a list of any IChatContact subtype; the wildcard lets callers read elements
 * but add nothing except null.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 设置数据返回值
 */
public class ConversationAllResult {
    public List<? extends IChatContact> conversations;

    public ConversationAllResult(List<? extends IChatContact> conversations) {
        this.conversations = conversations;
    }
}
