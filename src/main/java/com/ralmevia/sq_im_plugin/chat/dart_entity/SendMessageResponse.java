/*
 * Response envelope with an error code and message that carries a full ChatMessage as its data.
 */
package com.ralmevia.sq_im_plugin.chat.dart_entity;

import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class SendMessageResponse implements ProguardKeep {
    public int dm_error;
    public String error_msg;
    public ChatMessage data;
}
