/*
 * Holds one chat-list contact entry: peer id, timestamps, the last message's id and preview text,
 * unread counters, pinning fields, a delete flag, a version and a free-form extra string. It
 * implements IChatContact through plain getters and setters and answers the two delete checks from
 * its own fields. It also converts itself to and from an Android Parcel for passing between
 * components.
 */
package com.ralmevia.chatdata.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.json.JsonUtils;

public class ChatContact implements IChatContact, Parcelable {

    /**
     * Boxed so it can hold null; the parcel code uses writeValue and readValue so a null id
     * survives a round trip.
     */
    protected Long id;

    /**
     * 对端ID
     */
    protected long peer_id;
    /**
     * 创建时间
     */
    protected long create_time;
    /**
     * 更新时间
     */
    protected long update_time;
    /**
     * 最后一条消息ID
     */
    protected long last_msgid;
    /**
     * 最后一条消息显示内容
     */
    protected String last_msg;
    protected String contact_user;
    /**
     * 未读聊天消息数目
     */
    protected int unread_count;
    /**
     * 联系人类型
     */
    protected int contact_type;
    /**
     * 状态
     */
    protected String status;
    /**
     * 置顶权重
     */
    protected int top_weight;
    /**
     * 本地更新时间
     */
    protected long local_update_time;
    /**
     * 本地删除标记位
     */
    protected int delete_flag;
    /**
     * 版本号
     */
    protected long version_id;
    /**
     * 未读礼物数目
     */
    protected int unread_gift_count;
    /**
     * 本地排序依赖的key
     */
    protected long sort_key;
    /**
     * 是否置顶
     */
    protected int stick;
    /**
     * 存放额外的参数
     */
    protected String extra;


    /**
     * Only the exact value 1 counts as locally deleted; 0, 2 or any other value returns false.
     */
    @Override
    public boolean isLocalDelete() {
        return (getDelete_flag() == 1);
    }

    /**
     * Returns false for every contact, regardless of delete_flag or any other field.
     */
    @Override
    public boolean isNetDelete() {
        return false;
    }

    // sort_key is not part of the parcel
    protected ChatContact(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, so adding or moving one
        // read without the matching write shifts every later value. With sort_key skipped, an
        // unparcelled copy always has sort_key 0; for example, a contact with sort_key 500 comes
        // back with 0.
        id = (Long) in.readValue(Long.class.getClassLoader());
        peer_id = in.readLong();
        create_time = in.readLong();
        update_time = in.readLong();
        last_msgid = in.readLong();
        last_msg = in.readString();
        contact_user = in.readString();
        unread_count = in.readInt();
        contact_type = in.readInt();
        status = in.readString();
        top_weight = in.readInt();
        local_update_time = in.readLong();
        delete_flag = in.readInt();
        version_id = in.readLong();
        unread_gift_count = in.readInt();
        stick = in.readInt();
        extra = in.readString();
    }

    public ChatContact() {
    }

    /**
     * Argument order matters to callers: sort_key sits between unread_gift_count and stick. The
     * created_time and updated_time parameters fill the create_time and update_time fields.
     */
    public ChatContact(Long id, long peer_id,
                       long created_time, long updated_time,
                       long last_msgid, String last_msg, String contact_user, int unread_count,
                       int contact_type,
                       String status,
                       int top_weight,
                       long local_update_time,
                       int delete_flag,
                       long version_id,
                       int unread_gift_count, long sort_key,
                       int stick, String extra
    ) {
        this.id = id;
        this.peer_id = peer_id;
        this.create_time = created_time;
        this.update_time = updated_time;
        this.last_msgid = last_msgid;
        this.last_msg = last_msg;
        this.contact_user = contact_user;
        this.unread_count = unread_count;
        this.contact_type = contact_type;
        this.status = status;
        this.top_weight = top_weight;
        this.local_update_time = local_update_time;
        this.delete_flag = delete_flag;
        this.version_id = version_id;
        this.unread_gift_count = unread_gift_count;
        this.sort_key = sort_key;
        this.stick = stick;
        this.extra = extra;
    }

    /**
     * 聊天列表的ID
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * 聊天列表的ID
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 对端ID
     */
    @Override
    public long getPeer_id() {
        return peer_id;
    }

    /**
     * 对端ID
     */
    @Override
    public void setPeer_id(long peer_id) {
        this.peer_id = peer_id;
    }

    /**
     * 创建时间
     */
    @Override
    public long getCreate_time() {
        return create_time;
    }

    /**
     * 创建时间
     */
    @Override
    public void setCreate_time(long created_time) {
        this.create_time = created_time;
    }

    /**
     * 更新时间
     */
    @Override
    public long getUpdate_time() {
        return update_time;
    }

    /**
     * 更新时间
     */
    @Override
    public void setUpdate_time(long updated_time) {
        this.update_time = updated_time;
    }

    /**
     * 最后一条消息ID
     */
    @Override
    public long getLast_msgid() {
        return last_msgid;
    }

    /**
     * 最后一条消息ID
     */
    @Override
    public void setLast_msgid(long last_msgid) {
        this.last_msgid = last_msgid;
    }

    /**
     * 最后一条消息简要内容显示
     */
    @Override
    public String getLast_msg() {
        return last_msg;
    }

    /**
     * 最后一条消息简要内容显示
     */
    @Override
    public void setLast_msg(String last_msg) {
        this.last_msg = last_msg;
    }

    @Override
    public String getContact_user() {
        return contact_user;
    }

    @Override
    public void setContact_user(String contact_user) {
        this.contact_user = contact_user;
    }

    /**
     * 未读消息数
     */
    @Override
    public int getUnread_count() {
        return unread_count;
    }

    /**
     * 未读消息数
     */
    @Override
    public void setUnread_count(int unread_count) {
        // Stored as given with no lower bound, so a caller that decrements past zero gets a
        // negative count.
        this.unread_count = unread_count;
    }

    /**
     * 联系人类型
     */
    @Override
    public int getContact_type() {
        return contact_type;
    }

    /**
     * 联系人类型
     */
    @Override
    public void setContact_type(int contact_type) {
        this.contact_type = contact_type;
    }

    /**
     * 状态
     */
    @Override
    public String getStatus() {
        return status;
    }

    /**
     * 状态
     */
    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 置顶权重
     */
    @Override
    public int getTop_weight() {
        return top_weight;
    }

    /**
     * 置顶权重
     */
    @Override
    public void setTop_weight(int top_weight) {
        this.top_weight = top_weight;
    }

    /**
     * 本地更新时间
     */
    @Override
    public long getLocal_update_time() {
        return local_update_time;
    }

    /**
     * 本地更新时间
     */
    @Override
    public void setLocal_update_time(long local_update_time) {
        this.local_update_time = local_update_time;
    }

    /**
     * 本地删除标志
     */
    @Override
    public int getDelete_flag() {
        return delete_flag;
    }

    /**
     * 本地删除标志
     */
    @Override
    public void setDelete_flag(int delete_flag) {
        // Any int is accepted, but isLocalDelete treats only 1 as deleted, so writing 2 leaves the
        // contact undeleted by that check.
        this.delete_flag = delete_flag;
    }

    /**
     * 版本号
     */
    @Override
    public long getVersion_id() {
        return version_id;
    }

    /**
     * 版本号
     */
    @Override
    public void setVersion_id(long version_id) {
        this.version_id = version_id;
    }


    /**
     * 未读礼物消息
     */
    @Override
    public int getUnread_gift_count() {
        return unread_gift_count;
    }

    /**
     * 未读礼物消息
     */
    @Override
    public void setUnread_gift_count(int unread_gift_count) {
        this.unread_gift_count = unread_gift_count;
    }

    /**
     * 排序key
     */
    @Override
    public long getSort_key() {
        return sort_key;
    }

    /**
     * 排序key
     */
    @Override
    public void setSort_key(long sort_key) {
        this.sort_key = sort_key;
    }

    /**
     * 是否置顶
     */
    @Override
    public int getStick() {
        return stick;
    }

    /**
     * 是否置顶
     */
    @Override
    public void setStick(int stick) {
        this.stick = stick;
    }

    /**
     * 存放额外的参数
     */
    @Override
    public String getExtra() {
        return extra;
    }

    /**
     * 存放额外的参数
     */
    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }


    @Override
    public String toString() {
        // Delegates entirely to JsonUtils, so the string form depends on how that helper
        // serializes this object.
        return JsonUtils.toJson(this);
    }

    /**
     * 0 means the parcel carries no file descriptors, only the numbers and strings written below.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seventeen values are written, covering every field except sort_key. The Parcel
        // constructor reads them back by position, not by name, so both lists must change
        // together.
        dest.writeValue(id);
        dest.writeLong(peer_id);
        dest.writeLong(create_time);
        dest.writeLong(update_time);
        dest.writeLong(last_msgid);
        dest.writeString(last_msg);
        dest.writeString(contact_user);
        dest.writeInt(unread_count);
        dest.writeInt(contact_type);
        dest.writeString(status);
        dest.writeInt(top_weight);
        dest.writeLong(local_update_time);
        dest.writeInt(delete_flag);
        dest.writeLong(version_id);
        dest.writeInt(unread_gift_count);
        dest.writeInt(stick);
        dest.writeString(extra);
    }

    /**
     * Android uses this static field to rebuild contacts from a Parcel; newArray returns an array
     * of nulls of the requested size.
     */
    public static final Parcelable.Creator<ChatContact> CREATOR = new Parcelable.Creator<ChatContact>() {
        @Override
        public ChatContact createFromParcel(Parcel in) {
            return new ChatContact(in);
        }

        @Override
        public ChatContact[] newArray(int size) {
            return new ChatContact[size];
        }
    };
}
