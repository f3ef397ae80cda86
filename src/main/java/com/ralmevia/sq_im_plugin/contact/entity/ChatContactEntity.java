/*
 * A ChatContact that also records a server delete status and can be passed through a Parcel. It
 * can be built empty, by copying another IChatContact, or from a Parcel through CREATOR.
 * writeToParcel writes the parent's fields and then del_status, and the Parcel constructor reads
 * them back in that same order.
 */
package com.ralmevia.sq_im_plugin.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.IChatContact;
import com.ralmevia.sq_im_plugin.base.ProguardKeep;

public class ChatContactEntity extends ChatContact implements Parcelable, ProguardKeep {

    /**
     * isNetDelete is true only for exactly 1; 0 or any other value counts as not deleted.
     */
    public int del_status; // 1：已删除

    @Override
    public boolean isNetDelete() {
        return del_status == 1;
    }

    public ChatContactEntity() {
        super();
    }

    /**
     * Copies only the core contact fields. The sort_key, stick, extra and unread_gift_count
     * getters are not read here, and del_status stays 0.
     */
    public ChatContactEntity(IChatContact data) {
        super();
        // A null source gives an empty contact instead of throwing.
        if (data == null) {
            return;
        }

        this.id = data.getId();
        this.peer_id = data.getPeer_id();
        this.create_time = data.getCreate_time();

        this.update_time = data.getUpdate_time();
        this.last_msgid = data.getLast_msgid();
        this.last_msg = data.getLast_msg();
        this.contact_user = data.getContact_user();

        this.unread_count = data.getUnread_count();
        this.contact_type = data.getContact_type();
        this.status = data.getStatus();
        this.top_weight = data.getTop_weight();
        this.local_update_time = data.getLocal_update_time();

        this.delete_flag = data.getDelete_flag();
        this.version_id = data.getVersion_id();
    }

    public static final Creator<ChatContactEntity> CREATOR = new Creator<ChatContactEntity>() {
        @Override
        public ChatContactEntity createFromParcel(Parcel source) {
            return new ChatContactEntity(source);
        }

        @Override
        public ChatContactEntity[] newArray(int size) {
            return new ChatContactEntity[size];
        }
    };

    /**
     * Reads in the same order that writeToParcel writes: the parent's fields through super first,
     * then del_status.
     */
    protected ChatContactEntity(Parcel in) {
        super(in);
        this.del_status = in.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent's fields, because the Parcel constructor reads del_status last.
        dest.writeInt(this.del_status);

    }

    @Override
    public int describeContents() {
        return 0;
    }

}
