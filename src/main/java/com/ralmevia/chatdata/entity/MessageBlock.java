/*
 * Describes one range of message ids, from min_msg_id to max_msg_id, as a Parcelable so that lists
 * of ranges can be carried inside ChatMsgBlockEntity.
 */
package com.ralmevia.chatdata.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageBlock implements Parcelable {

    /**
     * Message Block msg_id 开始
     * */
    public long min_msg_id;

    /**
     * Message Block msg_id 结束
     * */
    public long max_msg_id;


    public MessageBlock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes min before max; the Parcel constructor reads in the same order, so swapping either
     * side would silently exchange the bounds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.min_msg_id);
        dest.writeLong(this.max_msg_id);
    }

    /**
     * Stores both bounds as given, without checking their order.
     */
    public MessageBlock(long min_msg_id, long max_msg_id) {
        this.min_msg_id = min_msg_id;
        this.max_msg_id = max_msg_id;
    }

    protected MessageBlock(Parcel in) {
        this.min_msg_id = in.readLong();
        this.max_msg_id = in.readLong();
    }

    public static final Creator<MessageBlock> CREATOR = new Creator<MessageBlock>() {
        @Override
        public MessageBlock createFromParcel(Parcel source) {
            return new MessageBlock(source);
        }

        @Override
        public MessageBlock[] newArray(int size) {
            return new MessageBlock[size];
        }
    };
}
