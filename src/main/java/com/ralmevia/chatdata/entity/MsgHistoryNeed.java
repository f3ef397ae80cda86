/*
 * Holds a public mutable list of concrete ChatMessage objects, stored by reference as passed in.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 拉取历史数据上下文
 */
public class MsgHistoryNeed {
    public List<ChatMessage> messages;

    public MsgHistoryNeed(List<ChatMessage> messages) {
        this.messages = messages;
    }
}
