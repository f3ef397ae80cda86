/*
 * Groups a list of MessageBlock id ranges under a database id and a peer id, and parcels them
 * together so the list travels with its owner.
 */
package com.ralmevia.chatdata.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 本地聊天消息Block 表
 * */

public class ChatMsgBlockEntity implements Parcelable {
    /**
     * msg Block 主键
     */
    public Long db_id;
    /***
     * 关联的会话人id
     */
    public long peer_id;

    /**
     * Null after the no-arg constructor; written with writeTypedList and read with
     * MessageBlock.CREATOR, so a null list comes back null and an empty list comes back empty.
     */
    public List<MessageBlock> mBlocks;

    public ChatMsgBlockEntity() {

    }

    /**
     * Clears the list in place rather than replacing it, so any other holder of the same list
     * reference also sees it empty; the null check covers a list that was never set.
     */
    public void release(){
        db_id = null;
        peer_id = 0;
        if(mBlocks != null){
            mBlocks.clear();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.db_id);
        dest.writeLong(this.peer_id);
        dest.writeTypedList(this.mBlocks);
    }

    protected ChatMsgBlockEntity(Parcel in) {
        this.db_id = (Long) in.readValue(Long.class.getClassLoader());
        this.peer_id = in.readLong();
        this.mBlocks = in.createTypedArrayList(MessageBlock.CREATOR);
    }

    public static final Creator<ChatMsgBlockEntity> CREATOR = new Creator<ChatMsgBlockEntity>() {
        @Override
        public ChatMsgBlockEntity createFromParcel(Parcel source) {
            return new ChatMsgBlockEntity(source);
        }

        @Override
        public ChatMsgBlockEntity[] newArray(int size) {
            return new ChatMsgBlockEntity[size];
        }
    };
}
