/*
 * Holds messages typed as any IChatMessage subtype, so callers can read the elements but not add
 * new ones.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 拉取历史数据结果值
 */
public class MsgHistoryResult {
    public List<? extends IChatMessage> messages;

    public MsgHistoryResult(List<? extends IChatMessage> messages) {
        this.messages = messages;
    }
}
