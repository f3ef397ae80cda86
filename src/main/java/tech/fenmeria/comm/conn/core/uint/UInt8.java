/*
 * Immutable unsigned byte. of checks the range 0..255 and returns cached instances for 0, 1 and 2;
 * the value is read from and written to a ByteBuffer as a single byte.
 */
package tech.fenmeria.comm.conn.core.uint;

import java.nio.ByteBuffer;

import app.conn.util.ByteUtils;
import app.bytes.ByteBufferReader;

public final class UInt8  {

    private final static UInt8[] CACHE = new UInt8[]{new UInt8((byte) 0), new UInt8((byte) 1), new UInt8((byte) 2)};

    /**
     * Stored as a signed byte, so 200 is held as -56. getValue masks it back to 200, while
     * toString and hashCode use -56.
     */
    private final byte value;

    public static UInt8 of(int value) {
        // Values 0 to 2 return cached instances, so equal small values are also the same object.
        if(value < 3 && value >= 0){
            return CACHE[value];
        }
        ByteUtils.checkArgument((value & 0xff) == value);
        return new UInt8((byte)(value & 0xff));
    }

    public static UInt8 read(ByteBuffer buffer) {
        return of(ByteBufferReader.readUInt8(buffer));
    }

    private UInt8(byte value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || UInt8.class != obj.getClass()){
            return false;
        }

        return value == ((UInt8)obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt8{" + value + "}";
    }

    public int getValue() {
        return value & 0xff;
    }

    public void write(ByteBuffer buffer){
        buffer.put(value);
    }
}
