/*
 * Holds a public mutable list of concrete ChatMessage objects, stored by reference as passed in.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 拉取第一次数据上下文
 */
public class MsgFirstNeed {
    public List<ChatMessage> messages;

    public MsgFirstNeed(List<ChatMessage> messages) {
        this.messages = messages;
    }
}
