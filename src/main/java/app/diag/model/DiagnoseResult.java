/*
 * Holds diagnosis results for serialization with Gson: a list of per-host entries, each with host,
 * ip, cost and three scores as strings. The SerializedName annotations choose the JSON keys, so
 * delayScore is written as net_score.
 */
package app.diag.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseResult {
    public List<HostInfo> infos;

    public DiagnoseResult() {
        this.infos = new ArrayList<>();
    }

    public static class HostInfo {
        public String host;
        public String ip;
        public String cost;
        @SerializedName("net_status")
        public String netStatus;
        @SerializedName("net_score")
        public String delayScore;
        @SerializedName("stability_score")
        public String stabilityScore;
        @SerializedName("wait_score")
        public String waitScore;

        /**
         * Every field is set to an empty string before host, ip and cost are copied in, so the
         * status and score fields start as "" rather than null, and Gson, which skips nulls by
         * default, still writes them.
         */
        public HostInfo(String host, String ip, String cost) {
            this.host = "";
            this.ip = "";
            this.cost = "";
            this.netStatus = "";
            this.delayScore = "";
            this.stabilityScore = "";
            this.waitScore = "";
            this.host = host;
            this.ip = ip;
            this.cost = cost;
        }
    }

}
