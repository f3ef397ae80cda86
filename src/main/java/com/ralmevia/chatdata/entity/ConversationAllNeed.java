/*
 * Carries a caller's list of concrete ChatContact objects in one public mutable field; the
 * constructor stores the reference as given.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 获取数据上下文
 */
public class ConversationAllNeed {
    public List<ChatContact> conversations;

    public ConversationAllNeed(List<ChatContact> conversations) {
        this.conversations = conversations;
    }
}
