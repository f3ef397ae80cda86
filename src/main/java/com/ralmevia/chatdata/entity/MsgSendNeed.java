/*
 * Carries a single concrete ChatMessage in a public mutable field.
 */
package com.ralmevia.chatdata.entity;

/**
 * 发送消息数据上下文
 */
public class MsgSendNeed {
    public ChatMessage message;

    public MsgSendNeed(ChatMessage message) {
        this.message = message;
    }
}
