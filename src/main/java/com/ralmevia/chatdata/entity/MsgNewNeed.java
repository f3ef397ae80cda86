/*
 * Holds a public mutable list of concrete ChatMessage objects, stored by reference as given.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 推送新接收的数据上下文
 */
public class MsgNewNeed {
    public List<ChatMessage> messages;

    public MsgNewNeed(List<ChatMessage> messages) {
        this.messages = messages;
    }
}
