/*
 * Static helpers that read unsigned integers from a ByteBuffer and return each in the next wider
 * signed type, masking off sign extension. The plain variants consume bytes at the buffer's
 * position. The ...At variants read at an absolute offset and leave the position alone. Multi-byte
 * reads follow the buffer's byte order, except readUInt24At, which always assembles big-endian.
 */
package app.bytes;

import java.nio.ByteBuffer;

public class ByteBufferReader {

    public static short readUInt8(ByteBuffer buffer) {
        // Masking before narrowing turns byte -1 into 255 instead of -1.
        return (short) (buffer.get() & 0xFF);
    }

    public static long readUInt32(ByteBuffer buffer) {
        // The mask must be a long literal: getInt returning -1 becomes 4294967295, whereas an int
        // mask would keep -1 after widening.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public static int readUInt16(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    public static int readUInt16At(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xFFFF;
    }

    public static short readUInt8At(ByteBuffer buffer, int offset) {
        return (short) (buffer.get(offset) & 0xFF);
    }

    public static long readUInt32At(ByteBuffer buffer, int offset) {
        return buffer.getInt(offset) & 0xFFFFFFFFL;
    }

    /**
     * 从指定偏移量读取 3 字节无符号整型（UInt24），转换为 int。
     *
     * @param buffer 数据源
     * @param offset 起始偏移量（大端序：offset 处为最高字节）
     * @return 解析后的无符号整数（范围 0 ~ 16777215）
     */
    public static int readUInt24At(ByteBuffer buffer, int offset) {
        // 大端序：offset+0 -> 高8位, offset+1 -> 中8位, offset+2 -> 低8位
        return (int) (
                ((buffer.get(offset)     & 0xFF) << 16)    |
                        ((buffer.get(offset + 1) & 0xFF) << 8)     |
                        ((buffer.get(offset + 2) & 0xFF))
        );
    }
}
