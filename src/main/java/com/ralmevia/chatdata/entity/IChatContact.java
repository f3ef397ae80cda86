/*
 * Declares the getters and setters a conversation or contact record exposes: ids, creation, update
 * and local update times, peer and contact user, last message and its id, unread and unread-gift
 * counts, status text, extra, delete flag, top weight and stick value, plus two delete predicates.
 * ContactSorter relies only on top_weight, sort_key, version_id and local_update_time.
 */
package com.ralmevia.chatdata.entity;

public interface IChatContact {
    int LOCAL_DELETE = 1;
    int NET_DELETE = 1;

    Long getId();

    void setId(Long id);

    long getCreate_time();

    void setCreate_time(long create_time);

    long getUpdate_time();

    void setUpdate_time(long update_time);

    long getPeer_id();

    long getVersion_id();

    void setVersion_id(long versionid);

    void setPeer_id(long peer_id);

    String getContact_user();

    void setContact_user(String peer);

    String getLast_msg();

    void setLast_msg(String last_msg);

    void setLocal_update_time(long timestamp);

    long getLocal_update_time();

    int getContact_type();

    void setContact_type(int contact_type);

    void setSort_key(long sort_key);

    long getSort_key();

    int getUnread_count();

    void setUnread_count(int unread_count);

    int getUnread_gift_count();

    void setUnread_gift_count(int unread_count);

    long getLast_msgid();

    void setLast_msgid(long msg_id);

    String getStatus();

    void setStatus(String status);

    String getExtra();

    void setExtra(String extra);

    int getDelete_flag();

    void setDelete_flag(int delete_flag);

    boolean isLocalDelete();

    boolean isNetDelete();

    /**
     * The first key ContactSorter compares; sort_key, version_id and local_update_time only break
     * ties left by this value.
     */
    int getTop_weight();
    void setTop_weight(int top_weight);

    int getStick();
    void setStick(int stick);
}
