/*
 * Holds a list of ChatMessage objects together with a single next_msgid value.
 */
package com.ralmevia.sq_im_plugin.chat.entity;

import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;

import java.util.List;

public class ChatMessageResult implements ProguardKeep {

    public long next_msgid;
    public List<ChatMessage> msgs;
}
