/*
 * Immutable wrapper for a 64-bit value treated as unsigned, with a shared instance for zero.
 */
package tech.fenmeria.comm.conn.core.uint;

import app.conn.util.ByteUtils;

public final class UInt64 {
    public final long value;

    private final static UInt64 ZERO = new UInt64(0);

    public static UInt64 of(long value) {
        if(value == 0){
            return ZERO;
        }
        // Masking a long with all 64 bits set changes nothing, so this check passes for every
        // long, negatives included.
        ByteUtils.checkArgument((value & 0xffffffffffffffffL) == value);
        return new UInt64(value);
    }

    private UInt64(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || UInt64.class != obj.getClass()){
            return false;
        }

        return value == ((UInt64)obj).value;
    }

    @Override
    public int hashCode() {
        // The hash uses only the low 32 bits of value.
        return (int)value;
    }

    @Override
    public String toString() {
        return "UInt64{" + value + "}";
    }
}
