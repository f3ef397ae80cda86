package com.ralmevia.sq_im_plugin.contact.dart_entity;

import com.ralmevia.sq_im_plugin.base.ProguardKeep;

import java.util.List;

public class ChatContactsResponse implements ProguardKeep {
    public int dm_error;
    public String error_msg;
    public ChatContacts data;

    /**
     * Contacts are held as UIChatContact, each made from an IChatContact by
     * ContactExchange.exchange.
     */
    public static class ChatContacts implements ProguardKeep {
        public long next_update_time;
        public long next_version_id;
        public List<UIChatContact> contacts;
    }
}
