/*
 * Holds one ping outcome: a success flag, an error code and message, and a PingData with per-stage
 * costs and the packet size. A report that is never filled in reads as failed, with code -1 and an
 * empty message. The SerializedName annotations fix the JSON keys Gson uses, whatever the Java
 * field names are.
 */
package app.tcpping.report;

import com.google.gson.annotations.SerializedName;

/**
 * Ping 报告
 */
public class PingReport {

    /**
     * 是否成功
     */
    public boolean success;
    /**
     * 错误码
     */
    public int errorCode = -1;
    /**
     * 错误信息
     */
    public String errorMsg = "";

    /**
     * 测试结果
     */
    public PingData data = new PingData();


    /**
     * Every cost and the size start at 0, so a stage that was never measured reads as zero.
     */
    public static class PingData {

        /**
         * TCP 握手消耗的耗时
         */
        @SerializedName("tcp_connect_cost")
        public long tcpConnectCost = 0;
        /**
         * 协议交互消耗的耗时
         */
        @SerializedName("tcp_handshake_cost")
        public long tcpHandshakeCost = 0;
        /**
         * 登录消耗的耗时
         */
        @SerializedName("tcp_login_cost")
        public long tcpLoginCost = 0;
        /**
         * 服务器处理请求消耗的耗时
         */
        @SerializedName("tcp_request_cost")
        public long tcpRequestCost = 0;
        /**
         * 测试请求包大小
         */
        @SerializedName("packet_size")
        public long packetSize = 0;

        @Override
        public String toString() {
            return "PingData{" +
                    "tcpConnectCost=" + tcpConnectCost +
                    ", tcpHandshakeCost=" + tcpHandshakeCost +
                    ", tcpLoginCost=" + tcpLoginCost +
                    ", tcpRequestCost=" + tcpRequestCost +
                    ", packetSize=" + packetSize +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PingReport{" +
                "isSuccess=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", data=" + data +
                '}';
    }
}
