package net.zalrorix;

import android.app.Application;

import okhttp3.OkHttpClient;

import app.httpdns.DnsCache;
import app.httpdns.DnsConfigHelper;
import app.httpdns.DnsStrategyHelper;
import app.httpdns.HttpDnsResolver;
import app.httpdns.StringProvider;
import app.log.Logger;
import app.net.metrics.MetricsEventListener;

public class DnsOptimizer {

    /**
     * The resolver and metrics listener are attached before build(). DnsConfigHelper then receives
     * the built client, and the strategy is set to 2 on every call.
     */
    public static OkHttpClient createClient(final Application application, OkHttpClient.Builder builder, StringProvider stringProvider) {
        // The metrics DNS checker asks DnsCache whether a host/ip pair is one of its cached entries.
        MetricsEventListener.setDnsChecker((host, ip) -> DnsCache.getInstance().containsIp(host, ip));
        builder.dns(new HttpDnsResolver());// 添加 DNS 解析器
        builder.eventListenerFactory(MetricsEventListener.FACTORY);// 添加事件监听
        OkHttpClient client = builder.build();// 构造 OkHttpClient
        DnsConfigHelper.getInstance().init(application, client, stringProvider);// DNS 配置初始化
        setDnsStrategy(2);// 设置 DNS 策略
        Logger.info("DnsOptimize", "init");
        return client;
    }

    public static void setDnsEnabled(boolean dnsEnabled) {
        DnsConfigHelper.getInstance().setEnabled(dnsEnabled);
    }

    public static void setDnsStrategy(int ipType) {
        DnsStrategyHelper.getInstance().setStrategy(ipType);
    }

}
