/*
 * Holds one chat message as plain mutable fields behind the IChatMessage getters and setters, and
 * carries it across Android Parcels. writeToParcel and the Parcel constructor read and write the
 * same eighteen fields in the same sequence, which is also the parameter order of the full
 * constructor. CREATOR is the hook the platform uses to rebuild instances and arrays from a
 * Parcel. Status checks go through isNormalStatus, and toString renders the whole object through
 * JsonUtils.
 */
package com.ralmevia.chatdata.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.json.JsonUtils;

public class ChatMessage implements IChatMessage, Parcelable {


    /**
     * msg 主键
     */
    private Long id;
    /**
     * msg 创建时间
     */
    private long create_time;
    /**
     * msg 更新时间
     */
    private long update_time;

    /**
     * msg 全局id
     */
    private long msgid;

    /**关联的会话人id*/
    private long peer_id;

    /**
     * Unlike the other ids this is an int and is parcelled with writeInt, so changing its type
     * means changing both parcel methods and the interface together.
     */
    private int owner_id;

    /**消息多版本id*/
    private long version_id;

    /**消息的seq id*/
    private long seq_id;

    /**消息内容*/
    private String content;

    /**排序值*/
    private  long sort_key;

    /**消息类型*/
    private int type;

    /**错误信息*/
    private String msg_error;

    /**消息本地状态*/
    private int status;

    /**是否已读*/
    private int has_read;

    /**是否是发送者*/
    private boolean is_sender;

    /**额外信息*/
    private String extra;

    /**消息已读状态*/
    private String read_status;

    /**删除标记*/
    private int delete_flag;

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public long getCreate_time() {
        return create_time;
    }

    @Override
    public int getDelete_flag() {
        return delete_flag;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public int getHas_read() {
        return has_read;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean getIs_sender() {
        return is_sender;
    }

    @Override
    public String getMsg_error() {
        return msg_error;
    }

    @Override
    public long getMsgid() {
        return msgid;
    }

    @Override
    public int getOwner_id() {
        return owner_id;
    }

    @Override
    public long getPeer_id() {
        return peer_id;
    }

    @Override
    public String getRead_status() {
        return read_status;
    }

    @Override
    public long getSeq_id() {
        return seq_id;
    }

    @Override
    public long getSort_Key() {
        return sort_key;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getUpdate_time() {
        return update_time;
    }

    @Override
    public long getVersion_id() {
        return version_id;
    }

    /**
     * True only when status equals STATUS_NORMAL, which is 0; since an int field starts at 0, a
     * message built with the no-arg constructor counts as normal until setStatus is called.
     */
    @Override
    public boolean isNormalStatus() {
        return getStatus() == IChatMessage.STATUS_NORMAL;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }



    @Override
    public void setDelete_flag(int delete_flag) {
        this.delete_flag = delete_flag;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public void setHas_read(int has_read) {
        this.has_read = has_read;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void setIs_sender(boolean is_sender) {
        this.is_sender = is_sender;
    }

    @Override
    public void setMsg_error(String msg_error) {
        this.msg_error = msg_error;
    }

    @Override
    public void setMsgid(long msgid) {
        this.msgid = msgid;
    }

    @Override
    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    @Override
    public void setPeer_id(long peer_id) {
        this.peer_id = peer_id;
    }

    @Override
    public void setRead_status(String read_status) {
        this.read_status = read_status;
    }

    @Override
    public void setSeq_id(long seq_id) {
        this.seq_id = seq_id;
    }

    @Override
    public void setSort_key(long sort_key) {
        this.sort_key = sort_key;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    @Override
    public void setVersion_id(long version_id) {
        this.version_id = version_id;
    }

    /**
     * Returns the same sort_key field as getSort_Key; this spelling is not declared by
     * IChatMessage, so code holding only the interface sees getSort_Key.
     */
    public long getSort_key() {
        return sort_key;
    }

    /**
     * Delegates to JsonUtils.toJson on the whole object, so logging a message prints whatever
     * fields that helper picks up, including content and extra.
     */
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    /**
     * Returns 0 because none of the parcelled fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format: the Parcel constructor reads the same sequence back, so
     * adding, removing or reordering a field here without doing the same there shifts every later
     * read onto the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeLong(this.create_time);
        dest.writeLong(this.update_time);
        dest.writeLong(this.msgid);
        dest.writeString(this.content);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeInt(this.has_read);
        // The boolean goes out as a single byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.is_sender ? (byte) 1 : (byte) 0);
        dest.writeLong(this.seq_id);
        dest.writeInt(this.delete_flag);
        dest.writeLong(this.peer_id);
        dest.writeLong(this.version_id);
        dest.writeString(this.msg_error);
        dest.writeLong(this.sort_key);
        dest.writeString(this.extra);
        dest.writeInt(this.owner_id);
        dest.writeString(this.read_status);
    }

    /**
     * Leaves the numbers at 0, is_sender false, and id and every string field null.
     */
    public ChatMessage() {
    }

    /**
     * Takes the fields in parcel order, not declaration order; many neighbouring long and int
     * parameters share a type, so two swapped arguments still compile and must be matched by
     * position.
     */
    public ChatMessage(Long id, long create_time, long update_time, long msgid, String content, int status, int type, int has_read, boolean is_sender, long seq_id, int delete_flag, long peer_id, long version_id, String msg_error, long sort_key, String extra, int owner_id, String read_status) {
        this.id = id;
        this.create_time = create_time;
        this.update_time = update_time;
        this.msgid = msgid;
        this.content = content;
        this.status = status;
        this.type = type;
        this.has_read = has_read;
        this.is_sender = is_sender;
        this.seq_id = seq_id;
        this.delete_flag = delete_flag;
        this.peer_id = peer_id;
        this.version_id = version_id;
        this.msg_error = msg_error;
        this.sort_key = sort_key;
        this.extra = extra;
        this.owner_id = owner_id;
        this.read_status = read_status;
    }

    /**
     * Rebuilds a message from a Parcel filled by writeToParcel; readValue with the Long class
     * loader yields either null or a Long, matching how id was written.
     */
    protected ChatMessage(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.create_time = in.readLong();
        this.update_time = in.readLong();
        this.msgid = in.readLong();
        this.content = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        this.has_read = in.readInt();
        this.is_sender = in.readByte() != 0;
        this.seq_id = in.readLong();
        this.delete_flag = in.readInt();
        this.peer_id = in.readLong();
        this.version_id = in.readLong();
        this.msg_error = in.readString();
        this.sort_key = in.readLong();
        this.extra = in.readString();
        this.owner_id = in.readInt();
        this.read_status = in.readString();
    }

    /**
     * Used by Parcel readers such as readParcelable and typed-list reads to create ChatMessage
     * instances and arrays.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
