/*
 * Flat contact record for the Dart side, built by ContactExchange.exchange. contact_user and
 * last_msg hold parsed objects rather than the JSON strings found on the source contact.
 */
package com.ralmevia.sq_im_plugin.contact.dart_entity;

import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;
import com.ralmevia.sq_im_plugin.base.entity.UserInfo;

public class UIChatContact implements ProguardKeep {
    /**
     * 会话id
     */
    public Long id;
    /**
     * 与谁的会话
     */
    public long peer_id;
    /**
     * 会话创建时间
     */
    public long create_time;
    /**
     * 更新时间
     */
    public long update_time;
    /**
     * 最后一条消息的msgid
     */
    public long last_msgid;
    /**
     * 最后一条消息内容
     */
    public ChatMessage last_msg;
    /**
     * 用户信息
     */
    public UserInfo contact_user;
    /**
     * 未读数
     */
    public int unread_count;
    /**
     * 会话类型
     */
    public int contact_type;
    /**
     * 会话状态
     */
    public String status;
    /**
     * 置顶权重
     */
    public int top_weight;
    /**
     * 本地更新时间
     */
    public long local_update_time;
    /**
     * 删除标记
     */
    public int delete_flag;
    /**
     * 版本id
     */
    public long version_id;
    /**
     * 礼物未读数
     */
    public int unread_gift_count;

    /**
     * This field, stick and extra are copied straight from the source contact by ContactExchange,
     * and extra is kept as a raw string.
     */
    public long sort_key;

    public int stick;

    public String extra;
}
