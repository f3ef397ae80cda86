/*
 * Wraps a list of chat messages with an error code and message. msgs accepts a list of any
 * IChatMessage subtype.
 */
package com.ralmevia.sq_im_plugin.chat.dart_entity;

import com.ralmevia.chatdata.entity.IChatMessage;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;

import java.util.List;

public class ChatMessageResponse implements ProguardKeep {
    public int dm_error;
    public String error_msg;
    public Messages data;

    public static class Messages implements ProguardKeep {
        public List<? extends IChatMessage> msgs;
    }
}
