/*
 * Names the long-link command numbers as shared UInt16 constants and groups some of them into
 * three sets by body rule: no encryption, no decryption and no unzipping. Only the handshake is in
 * all three sets.
 */
package app.protocol.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * Long-link commands and the body rules per command. Handshake and login are the ping twin's codes
 * (16387, 16388); the others are this app's choice and are shared with the loopback stand-in.
 */
public final class ConnSettings {
    public static final UInt16 CMD_HEARTBEAT = UInt16.of(16384);
    public static final UInt16 COMMON = UInt16.of(16386);
    public static final UInt16 CMD_HANDSHAKE = UInt16.of(16387);
    public static final UInt16 LOGIN = UInt16.of(16388);
    public static final UInt16 LIVE_ID_MSG = UInt16.of(16389);
    /** Topic messages for the subscribers of the message channel. */
    public static final UInt16 TOPIC_MSG = UInt16.of(16403);
    public static final UInt16 CMD_SUBSCRIBE = UInt16.of(16401);
    public static final UInt16 PUSH_ACK = UInt16.of(16402);
    public static final UInt16 PUSH_MSG = UInt16.of(20483);
    public static final UInt16 PUSH_ACK_REPLY = UInt16.of(20484);

    /** Uplinks of this command carry the largest downlink msg-id seen, as max-id. */
    public static final UInt16 uniqueMsgType = PUSH_ACK;

    /** The handshake body is RSA-sealed by itself; the subscribe body goes as flags NONE. */
    public static final Set<UInt16> noEncryptTypes =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CMD_HANDSHAKE, CMD_SUBSCRIBE)));

    /** The handshake reply is sealed with the handshake's own random key, not the session key. */
    public static final Set<UInt16> noDecryptTypes =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CMD_HANDSHAKE)));

    /**
     * Each set is wrapped read-only, so an add or remove throws UnsupportedOperationException; a
     * command joins a rule only by editing its list here.
     */
    public static final Set<UInt16> noUnzipTypes =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CMD_HANDSHAKE)));

    private ConnSettings() {
    }
}
