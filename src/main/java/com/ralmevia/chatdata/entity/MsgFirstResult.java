/*
 * Holds messages as a list of any IChatMessage subtype, which callers can read but not add to.
 */
package com.ralmevia.chatdata.entity;

import java.util.List;

/**
 * 拉取第一次数据结果值
 */
public class MsgFirstResult {
    public List<? extends IChatMessage> messages;

    public MsgFirstResult(List<? extends IChatMessage> messages) {
        this.messages = messages;
    }
}
