/*
 * Tears down a Netty channel: closeChannel first strips every TcpHandler from the pipeline, then
 * asks for disconnect and then close, logging each future's result under the caller's tag.
 * describeFuture turns a finished future into short log text.
 */
package tech.fenmeria.comm.conn.tcp_channel.util;

import java.util.List;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.Future;

import app.conn.util.ConnLog;
import tech.fenmeria.comm.conn.tcp_channel.handler.TcpHandler;

public class ChannelCloser {

    /**
     * A cancelled future reports "cancelled" because that check comes before the cause. A failed
     * one reports its cause's message, or a fixed text when the cause is null.
     */
    public static String describeFuture(Future<?> future) {
        if (future.isSuccess()) {
            return "success, impossible";
        } else if (future.isCancelled()) {
            return "cancelled";
        }
        Throwable failCause = future.cause();
        return failCause != null ? failCause.getMessage() : "unknown fail";
    }

    public static void closeChannel(Channel channel, String dbgTag) {
        // 移除 Channel 中的 TcpHandler
        removeTcpHandlers(channel.pipeline());
        // Disconnect and close each have their own try, so a throw from disconnect does not stop
        // close from running.
        try {
            channel.disconnect().addListener(future -> {
                ConnLog.log(dbgTag, "disconnect future finish: " + future.isSuccess());
            });
        } catch (Exception e) {
            e.printStackTrace();
            ConnLog.logError(dbgTag, "disconnect channel", e);
        }
        try {
            channel.close().addListener(future -> {
                ConnLog.log(dbgTag, "close future finish: " + future.isSuccess());
            });
        } catch (Exception e) {
            e.printStackTrace();
            ConnLog.logError(dbgTag, "close channel", e);
        }
    }

    /**
     * Looks up the handler for each name and removes only those that are TcpHandler instances. A
     * null pipeline does nothing.
     */
    private static void removeTcpHandlers(ChannelPipeline pipeline) {
        if (pipeline == null) {
            return;
        }

        List<String> names = pipeline.names();
        for (String name : names) {
            ChannelHandler ch = pipeline.get(name);
            if (ch instanceof TcpHandler) {
                pipeline.remove(name);
            }
        }
    }
}
