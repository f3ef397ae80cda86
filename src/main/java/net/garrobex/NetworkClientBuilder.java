/*
 * Builds an OkHttpClient through DnsOptimizer after giving RttStats the application context. It
 * then registers a DnsCache listener that turns each IP ping into an RTT report and a host record
 * scored by RttStats. When a round completes, the listener tracks the collected records as one
 * "ping_result" event and clears them. setEnable and setStrategy pass their values straight to
 * DnsOptimizer.
 */
package net.garrobex;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import net.zalrorix.DnsOptimizer;
import app.diag.model.DiagnoseResult;
import app.httpdns.DnsCache;
import app.httpdns.DnsListener;
import app.httpdns.StringProvider;
import app.rtt.RttStats;
import app.sdk.rtt.model.ChannelInfo;
import app.sdk.rtt.model.DnsReport;
import app.tracker.IkTracker;

/**
 * 初始化模块。
 */
public class NetworkClientBuilder {
    /**
     * RttStats receives its context before the listener is registered, so any later onPing report
     * goes to an initialised collector. Returns the client built by DnsOptimizer.
     */
    public static OkHttpClient build(Application application, OkHttpClient.Builder builder, StringProvider StringProvider) {
        // 初始化 network rtt 数据采集
        RttStats.getInstance().setContext(application);
        // 初始化 dns，构造 OkHttpClient
        OkHttpClient client = DnsOptimizer.createClient(application, builder, StringProvider);
        // IP 测速监听
        DnsCache.getInstance().setListener(new DnsListener() {

            /** 网络诊断结果。 */
            private List<DiagnoseResult.HostInfo> infos = new CopyOnWriteArrayList<>();

            /** 测速完成，上报结果。 */
            public void onComplete() {
                // Copies the collected records into a new DiagnoseResult before clearing them, so
                // the next round starts empty.
                DiagnoseResult diagnoseResult = new DiagnoseResult();
                diagnoseResult.infos.addAll(infos);
                IkTracker.getInstance().trackEventFlag(diagnoseResult, "ping_result", "quality", false);
                infos.clear();
            }

            /** 测速结束并获得延时结果。 */
            public void onPing(String url, String ip, int time) {
                DiagnoseResult.HostInfo hostInfo = new DiagnoseResult.HostInfo(url, ip, String.valueOf(time));
                // A time of -1 is reported to RttStats as 10000.0, while the HostInfo still keeps
                // "-1" as its time string.
                if (time == -1) {
                    RttStats.getInstance().addRttReport(new DnsReport(10000.0));
                } else {
                    RttStats.getInstance().addRttReport(new DnsReport(time));
                }
                // Scores are read after this ping's report is added, so each host record includes
                // its own measurement.
                ChannelInfo result = RttStats.getInstance().getResult();
                hostInfo.netStatus = result.getNetStatus();
                hostInfo.delayScore = String.valueOf(result.delayScore);
                hostInfo.stabilityScore = String.valueOf(result.stabilityScore);
                hostInfo.waitScore = String.valueOf(RttStats.getInstance().getScore());
                infos.add(hostInfo);
            }
        });
        return client;
    }

    public static void setEnable(boolean flag) {
        DnsOptimizer.setDnsEnabled(flag);
    }

    public static void setStrategy(int strategy) {
        DnsOptimizer.setDnsStrategy(strategy);
    }
}
