/*
 * Holds messages as any IChatMessage subtype; the wildcard blocks adding elements other than null.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 推送新接收的数据结果值
 */
public class MsgNewResult {
    public List<? extends IChatMessage> messages;

    public MsgNewResult(List<? extends IChatMessage> messages) {
        this.messages = messages;
    }
}
