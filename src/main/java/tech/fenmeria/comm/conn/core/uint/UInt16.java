/*
 * Immutable unsigned 16-bit value stored in an int. It is read from and written to a ByteBuffer as
 * two bytes and can be passed across Android IPC as a Parcelable. of rejects values outside
 * 0..65535 through ByteUtils.checkArgument and returns one shared instance for zero.
 */
package tech.fenmeria.comm.conn.core.uint;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

import app.conn.util.ByteUtils;
import app.bytes.ByteBufferReader;

public final class UInt16  implements Parcelable {
    private final static UInt16 ZERO = new UInt16(0);

    private final int value;

    public static UInt16 of(int value) {
        if(value == 0){
            return ZERO;
        }
        // The mask test rejects negative values and anything above 0xffff; for example, 65536 &
        // 0xffff is 0, which does not equal 65536.
        ByteUtils.checkArgument((value & 0xffff) == value);
        return new UInt16(value & 0xffff);
    }

    public static UInt16 read(ByteBuffer buffer) {
        return of(ByteBufferReader.readUInt16(buffer));
    }

    private UInt16(int value) {
        this.value = value;
    }

    public int getValue() {
        return value & 0xffff;
    }

    public void write(ByteBuffer buffer){
        // The cast keeps the low 16 bits, so 65535 is written as the short -1, that is, the bytes
        // ff ff.
        buffer.putShort((short) value);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || UInt16.class != obj.getClass()){
            return false;
        }

        return value == ((UInt16)obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt16{0x" + Integer.toHexString(value) + "}";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole int is written, then read back by the protected constructor, which skips of's
        // range check and the shared zero.
        dest.writeInt(this.value);
    }

    protected UInt16(Parcel in) {
        this.value = in.readInt();
    }

    public static final Parcelable.Creator<UInt16> CREATOR = new Parcelable.Creator<UInt16>() {
        @Override
        public UInt16 createFromParcel(Parcel source) {
            return new UInt16(source);
        }

        @Override
        public UInt16[] newArray(int size) {
            return new UInt16[size];
        }
    };
}
