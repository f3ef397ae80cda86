/*
 * Defines the getter and setter pairs every chat message exposes, plus the integer status codes
 * that the status field holds and that isNormalStatus tests against.
 */
package com.ralmevia.chatdata.entity;

public interface IChatMessage {
    Long getId();

    void setId(Long id);

    long getCreate_time();

    void setCreate_time(long create_time);

    long getUpdate_time();

    void setUpdate_time(long update_time);

    long getMsgid();

    void setMsgid(long msgid);

    long getPeer_id();

    void setPeer_id(long peer_id);

    String getContent();

    void setContent(String content);

    /**
     * Compared against the STATUS_ constants; their values are not in declaration order (delete is
     * 2, verify is 3), so go by the constant names, not their position.
     */
    int getStatus();

    void setStatus(int status);

    long getVersion_id();

    void setVersion_id(long version_id);

    void setSort_key(long sort_key);

    /**
     * Spelled with a capital K while the setter is setSort_key; implementations must provide this
     * exact name.
     */
    long getSort_Key();

    int getType();

    void setType(int type);

    boolean isNormalStatus();

    String getMsg_error();

    void setMsg_error(String msg_error);

    int getHas_read();

    void setHas_read(int hasRead);

    boolean getIs_sender();

    void setIs_sender(boolean is_sender);

    long getSeq_id();

    void setSeq_id(long seq_id);

    String getExtra();

    void setExtra(String extra);

    int getOwner_id();

    void setOwner_id(int owner_id);

    int getDelete_flag();

    void setDelete_flag(int delete_flag);

    String getRead_status();

    void setRead_status(String readStatus);

    /**
     * 消息状态
     */

    //消息正常返回态
    int STATUS_NORMAL = 0;
    //消息复位态
    int STATUS_REBACK = 1;
    //消息校验态
    int STATUS_VERIFY = 3;
    //消息删除态
    int STATUS_DELETE = 2;
    //消息发送态
    int STATUS_SENDING = 4;
    //消息发送错误&失败态
    int STATUS_SEND_FAIL = 5;
    //消息本地删除标记
    int LOCAL_DELETE = 1;
}
