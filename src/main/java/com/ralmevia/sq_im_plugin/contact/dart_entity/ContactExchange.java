/*
 * Converts a chat-data contact into the UIChatContact shape used on the Dart side. The contact
 * user and the last message arrive as JSON strings and are parsed into objects; every other field
 * is copied across unchanged. chatContact must be non-null.
 */
package com.ralmevia.sq_im_plugin.contact.dart_entity;

import com.alibaba.fastjson.JSON;
import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.chatdata.entity.IChatContact;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;
import com.ralmevia.sq_im_plugin.base.entity.UserInfo;

public class ContactExchange implements ProguardKeep {

    public static UIChatContact exchange(IChatContact chatContact) {
        UIChatContact uiChatContact = new UIChatContact();
        // getContact_user returns a JSON string, and fastjson maps its keys onto the UserInfo
        // fields. A null or empty string gives a null user, and malformed JSON makes parseObject
        // throw, which aborts the whole conversion.
        UserInfo userInfo = JSON.parseObject(chatContact.getContact_user(), UserInfo.class);
        // The last message is parsed into a ChatMessage under the same rules, so a bad last_msg
        // string also fails the whole contact.
        ChatMessage chatMessage = JSON.parseObject(chatContact.getLast_msg(), ChatMessage.class);
        uiChatContact.contact_user = userInfo;
        uiChatContact.last_msg = chatMessage;
        // The remaining fields are copied one by one. A field added to both IChatContact and
        // UIChatContact must also be added here, or it reaches Dart unset.
        uiChatContact.id = chatContact.getId();
        uiChatContact.peer_id = chatContact.getPeer_id();
        uiChatContact.create_time = chatContact.getCreate_time();
        uiChatContact.update_time = chatContact.getUpdate_time();
        uiChatContact.last_msgid = chatContact.getLast_msgid();
        uiChatContact.unread_count = chatContact.getUnread_count();
        uiChatContact.contact_type = chatContact.getContact_type();
        uiChatContact.status = chatContact.getStatus();
        uiChatContact.top_weight = chatContact.getTop_weight();
        uiChatContact.local_update_time = chatContact.getLocal_update_time();
        uiChatContact.delete_flag = chatContact.getDelete_flag();
        uiChatContact.version_id = chatContact.getVersion_id();
        uiChatContact.unread_gift_count = chatContact.getUnread_gift_count();
        uiChatContact.sort_key = chatContact.getSort_key();
        uiChatContact.stick = chatContact.getStick();
        uiChatContact.extra = chatContact.getExtra();
        return uiChatContact;
    }
}
