// Stand-in for the TCP ping server of the dial radar (the long-link frame protocol the TCP ping
// client speaks), on 127.0.0.1:18090: it answers the handshake (checks the uid hash, hands out a
// session key sealed with the client's key), the login, and echoes every other command's cmd and
// seq with rescode 0. The handshake payload comes with cipher type 0 (no public key in the
// sources). Each echoed ping is kept in PINGS as "cmd/seq/session/size".
package standin.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sdk.comm.conn.common.crypto.SymmetricCipher;

public final class TcpPingServer {
    public static final int PORT = 18090;
    public static final List<String> PINGS = new CopyOnWriteArrayList<>();
    private static final int HANDSHAKE = 16387;
    private static final int LOGIN = 16388;
    private static ServerSocket server;

    private TcpPingServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread conn = new Thread(() -> serve(socket), "tcp-ping-stand-in");
                    conn.setDaemon(true);
                    conn.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tcp-ping-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        String sessionKey = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                in.readUnsignedByte();
                int version = in.readUnsignedShort();
                in.readUnsignedByte();
                int cmd = in.readUnsignedShort();
                int seq = in.readUnsignedShort();
                long uid = in.readInt() & 0xffffffffL;
                int session = in.readInt();
                in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                in.readFully(new byte[in.readInt()]);
                if (sessionKey != null && body.length > 0) {
                    body = SymmetricCipher.decrypt(body, sessionKey);
                }
                byte[] reply = new byte[0];
                int rescode = 0;
                if (cmd == HANDSHAKE) {
                    ByteBuffer b = ByteBuffer.wrap(body);
                    b.getShort();
                    int cipherType = b.get();
                    byte[] hash = new byte[b.getShort()];
                    b.get(hash);
                    byte[] key = new byte[b.getShort()];
                    b.get(key);
                    String clientKey = new String(key, StandardCharsets.UTF_8);
                    if (cipherType != 0 || !md5Hex(uid + "::HASH_SALT_PLACEHOLDER").equals(new String(hash, StandardCharsets.UTF_8))) {
                        rescode = 1;
                        reply = "bad handshake".getBytes(StandardCharsets.UTF_8);
                    } else {
                        String newKey = UUID.randomUUID().toString().substring(0, 16);
                        reply = SymmetricCipher.encrypt(("{\"key\":\"" + newKey + "\"}").getBytes(StandardCharsets.UTF_8), clientKey);
                        write(out, version, cmd, seq, uid, session, rescode, reply);
                        sessionKey = newKey;
                        continue;
                    }
                } else if (cmd != LOGIN) {
                    PINGS.add(cmd + "/" + seq + "/" + session + "/" + body.length);
                }
                if (sessionKey != null && reply.length > 0) {
                    reply = SymmetricCipher.encrypt(reply, sessionKey);
                }
                write(out, version, cmd, seq, uid, session, rescode, reply);
            }
        } catch (Exception ignored) {
            // the client closed the connection
        }
    }

    private static void write(DataOutputStream out, int version, int cmd, int seq, long uid, int session,
                              int rescode, byte[] body) throws IOException {
        out.writeByte(0x89);
        out.writeShort(version);
        out.writeByte(0);
        out.writeShort(cmd);
        out.writeShort(seq);
        out.writeInt((int) uid);
        out.writeInt(session);
        out.writeShort(rescode);
        out.writeShort(body.length);
        out.write(body);
        out.writeInt(0);
        out.flush();
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return hex.toString();
    }
}
