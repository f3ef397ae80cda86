/*
 * Immutable unsigned 32-bit value stored in a signed int. of takes a long in 0..4294967295 and
 * returns a shared instance for zero; values are read from and written to a ByteBuffer as four
 * bytes.
 */
package tech.fenmeria.comm.conn.core.uint;

import java.nio.ByteBuffer;

import app.conn.util.ByteUtils;
import app.bytes.ByteBufferReader;

public final class UInt32  {

    private final static UInt32 ZERO = new UInt32(0);

    public final int value;

    public static UInt32 of(long value) {
        if(value == 0){
            return ZERO;
        }
        ByteUtils.checkArgument((value & 0xffffffffL) == value);
        // Values above Integer.MAX_VALUE are stored as negatives, so 4294967295 becomes -1. The
        // public field, equals, hashCode and toString all use this signed form.
        return new UInt32((int)(value & 0xffffffffL));
    }

    public static UInt32 read(ByteBuffer buffer) {
        return of(ByteBufferReader.readUInt32(buffer));
    }

    private UInt32(int value) {
        this.value = value;
    }

    public void write(ByteBuffer buffer){
        buffer.putInt(value);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || UInt32.class != obj.getClass()){
            return false;
        }

        return value == ((UInt32)obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt32{" + value + "}";
    }
}
