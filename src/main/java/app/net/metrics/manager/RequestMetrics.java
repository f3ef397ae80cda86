/*
 * Plain holder of one call's measurements, with no logic beyond toString. Every field is a String,
 * so numbers, flags and codes are stored already formatted as text. An unset value is null rather
 * than zero or empty, which keeps an event that never happened apart from one that measured 0.
 */
package app.net.metrics.manager;

/**
 * The timings and facts of one HTTP call, filled by MetricsEventListener as the call runs. Times
 * are milliseconds written as text; a field stays null when its event did not happen.
 */
public class RequestMetrics {
    public String fetchStart;
    public String reqHost;
    public String reqPath;
    public String reqScheme;
    public String reqMethod;
    public String task;
    public String dns;
    public String connect;
    public String secureConnect;
    public String conReused;
    public String block;
    public String ip;
    public String dnsOptimize;
    public String netProtocolName;
    public String sysProxy;
    public String reqProxy;
    public String tlsProtocolVersion;
    public String peerCertIssuer;
    public String peerCertSubject;
    public String reqStart;
    public String reqCost;
    public String totalBytesSent;
    public String respCode;
    public String respSize;
    public String reqTime;
    public String respTime;
    public String exid;
    public String resCost;
    public String req;
    public String totalBytesReceived;
    public String cost;
    public String ucost;
    public String total;
    public String netStatus;
    public String delayScore;
    public String stabilityScore;
    public String waitScore;

    @Override
    public String toString() {
        // Lists every field in declaration order as name=value; string concatenation turns a null
        // field into the text null, so unset measurements still show. A field added to the class
        // must also be added here, or toString leaves it out.
        return "RequestMetrics{" +
                "fetchStart=" + fetchStart +
                ", reqHost=" + reqHost +
                ", reqPath=" + reqPath +
                ", reqScheme=" + reqScheme +
                ", reqMethod=" + reqMethod +
                ", task=" + task +
                ", dns=" + dns +
                ", connect=" + connect +
                ", secureConnect=" + secureConnect +
                ", conReused=" + conReused +
                ", block=" + block +
                ", ip=" + ip +
                ", dnsOptimize=" + dnsOptimize +
                ", netProtocolName=" + netProtocolName +
                ", sysProxy=" + sysProxy +
                ", reqProxy=" + reqProxy +
                ", tlsProtocolVersion=" + tlsProtocolVersion +
                ", peerCertIssuer=" + peerCertIssuer +
                ", peerCertSubject=" + peerCertSubject +
                ", reqStart=" + reqStart +
                ", reqCost=" + reqCost +
                ", totalBytesSent=" + totalBytesSent +
                ", respCode=" + respCode +
                ", respSize=" + respSize +
                ", reqTime=" + reqTime +
                ", respTime=" + respTime +
                ", exid=" + exid +
                ", resCost=" + resCost +
                ", req=" + req +
                ", totalBytesReceived=" + totalBytesReceived +
                ", cost=" + cost +
                ", ucost=" + ucost +
                ", total=" + total +
                ", netStatus=" + netStatus +
                ", delayScore=" + delayScore +
                ", stabilityScore=" + stabilityScore +
                ", waitScore=" + waitScore +
                "}";
    }
}
