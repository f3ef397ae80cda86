/*
 * A mutable holder for one ping-protocol message. Its public fields carry the fixed header values,
 * the request and response codes, a binary body, an optional extra header and text forms of both.
 * Mark, version and basic code default to the shared constants, and cmd, seq, uid and session
 * start null. getTotalLength adds the fixed header size to the body and extra-header lengths.
 * validate checks that the byte arrays agree with their declared lengths.
 */
package app.core.tcpping.conn.protocol;

import java.nio.charset.Charset;
import java.util.Arrays;

import tcpping.conn.protocol.code.BasicCodes;
import tcpping.conn.protocol.code.BitFlags;
import tcpping.conn.protocol.code.Versions;
import tcpping.conn.util.TcpPingUtils;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt8;

public final class PingProtocol {
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * Shared zero-length default for body and header. An unset message therefore has non-null
     * arrays whose lengths match the zero defaults of bodyLength and headLen.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * 标识位
     */
    public UInt8 mark = BitFlags.MARK;

    /**
     * 版本号
     */
    public UInt16 version = Versions.VERSION_3;

    /**
     * 基础编码
     */
    public UInt8 basic = BasicCodes.DEFAULT_MARK;

    /**
     * [请求]命令
     */
    public UInt16 cmd = null;

    /**
     * 序列号
     */
    public UInt16 seq = null;

    /**
     * 用户id
     */
    public UInt32 uid = null;

    /**
     * 会话id
     */
    public UInt32 session = null;

    /**
     * [响应]结果码
     */
    public UInt16 rescode = UInt16.of(0);

    /**
     * body数据长度
     */
    public UInt16 bodyLength = UInt16.of(0);

    /**
     * body数据
     */
    public byte[] body = EMPTY_BYTES;

    /**
     * header数据的长度
     */
    public UInt32 headLen = UInt32.of(0L);

    /**
     * header数据
     */
    public byte[] header = EMPTY_BYTES;

    /**
     * body 文本
     */
    public String text = "";

    /**
     * 附加头部 json
     */
    public String headerInJson = "";

    /**
     * Example: bodyLength 10 and headLen 6 give 10 + 24 + 6 = 40 bytes on the wire.
     */
    public int getTotalLength() {
        // 24 为固定头部字段的总长度
        return bodyLength.getValue() + 24 + headLen.value;
    }

    /**
     * A body mismatch throws IllegalStateException and a header mismatch throws
     * IllegalArgumentException, both without a message. Whoever replaces body or header must also
     * update bodyLength or headLen before calling this.
     */
    public void validate() {
        TcpPingUtils.checkState(bodyLength.getValue() >= 0);
        TcpPingUtils.checkState(body.length == bodyLength.getValue());
        TcpPingUtils.checkArgument((headLen.value & 0xffffffffL) >= 0L);
        // headLen is masked to its unsigned 32-bit value before being compared with the array
        // length.
        TcpPingUtils.checkArgument(header.length == (headLen.value & 0xffffffffL));
    }

    @Override
    public String toString() {
        return "AcmeProtocol{" +
                "mark=" + mark +
                ", version=" + version +
                ", basic=" + basic +
                ", cmd=" + cmd +
                ", seq=" + seq +
                ", uid=" + uid +
                ", session=" + session +
                ", rescode=" + rescode +
                ", bodyLength=" + bodyLength +
                ", body=" + Arrays.toString(body) +
                ", headLen=" + headLen +
                ", header=" + Arrays.toString(header) +
                ", text='" + text + '\'' +
                ", headerInJson='" + headerInJson + '\'' +
                '}';
    }
}
