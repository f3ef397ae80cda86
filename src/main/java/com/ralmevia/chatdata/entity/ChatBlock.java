/*
 * Holds a nullable row id, a peer user id and a content string, and can be flattened into an
 * Android Parcel and rebuilt from one through CREATOR.
 */
package com.ralmevia.chatdata.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatBlock implements Parcelable {

    protected Long id;
    /**
     * 对端用户ID
     */
    protected long peer_id;
    protected String blocks_content;

    protected ChatBlock(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: id, peer_id, then
        // blocks_content. readValue mirrors writeValue so that a null id survives the round trip.
        id = (Long) in.readValue(Long.class.getClassLoader());
        peer_id = in.readLong();
        blocks_content = in.readString();
    }

    public ChatBlock() {
    }

    public ChatBlock(Long id, long peer_id, String blocks_content) {
        this.id = id;
        this.peer_id = peer_id;
        this.blocks_content = blocks_content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 对端用户ID
     */
    public long getPeer_id() {
        return peer_id;
    }

    /**
     * 对端用户ID
     */
    public void setPeer_id(long peer_id) {
        this.peer_id = peer_id;
    }

    public String getBlocks_content() {
        return blocks_content;
    }

    public void setBlocks_content(String blocks_content) {
        this.blocks_content = blocks_content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the Long with its type, which is what allows a null id; writeLong could
        // not carry null.
        dest.writeValue(id);
        dest.writeLong(peer_id);
        dest.writeString(blocks_content);
    }

    public static final Parcelable.Creator<ChatBlock> CREATOR = new Parcelable.Creator<ChatBlock>() {
        @Override
        public ChatBlock createFromParcel(Parcel in) {
            return new ChatBlock(in);
        }

        @Override
        public ChatBlock[] newArray(int size) {
            return new ChatBlock[size];
        }
    };
}
