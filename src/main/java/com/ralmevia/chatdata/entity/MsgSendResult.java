/*
 * Carries a single message typed as the IChatMessage interface rather than a concrete class.
 */
package com.ralmevia.chatdata.entity;

/**
 * 返回发送后的数据结果值
 */
public class MsgSendResult {
    public IChatMessage message;
    public MsgSendResult(IChatMessage message) {
        this.message = message;
    }
}
