/*
 * Builds a copy of a radar config with its numbers forced into allowed ranges, logging a warning
 * for each value it changes. normalize raises the top-level interval to at least 300. It then
 * hands each of the four probe configs to its own clamp method. Each clamp method returns null for
 * a missing config and otherwise rebuilds it, passing each limited field through clampRange.
 * Hosts, open flags and the TCP session value are carried over unchanged.
 */
package app.radar.config2;

import java.util.List;

import app.radar.model.RadarConfigModel;
import app.ping.http.HttpPingConfig;
import net.daldavio.IcmpPingConfigModel;
import net.bridatro.tcpping.TcpPingConfig;
import net.bridatro.traceroute.TraceRouteConfig;
import app.log.Logger;

public class RadarConfigNormalizer {
  public RadarConfigModel normalize(RadarConfigModel radarConfigModel) {
    String dialRadarName = radarConfigModel.dialRadarName;
    long interval = radarConfigModel.interval;
    // Example: an interval of 120 is logged and replaced by 300, while 300 and above pass as they
    // are.
    if (interval < 300L) {
      logThresholdFix(dialRadarName, "interval", interval, 300L);
      interval = 300L;
    }
    // A new model is returned, and the input object's fields are not written.
    RadarConfigModel normalizedModel = new RadarConfigModel();
    normalizedModel.enable = radarConfigModel.enable;
    normalizedModel.dialRadarName = dialRadarName;
    normalizedModel.interval = interval;
    normalizedModel.httpPingConfigModel =
        clampHttpConfig(dialRadarName, radarConfigModel.httpPingConfigModel);
    normalizedModel.icmpPingConfigModel =
        clampIcmpConfig(dialRadarName, radarConfigModel.icmpPingConfigModel);
    normalizedModel.tcpPingConfigModel =
        clampTcpConfig(dialRadarName, radarConfigModel.tcpPingConfigModel);
    normalizedModel.traceRouteConfigModel =
        clampTraceRouteConfig(dialRadarName, radarConfigModel.traceRouteConfigModel);
    return normalizedModel;
  }

  private IcmpPingConfigModel clampIcmpConfig(
      String configName, IcmpPingConfigModel icmpPingConfigModel) {
    if (icmpPingConfigModel == null) {
      return null;
    }
    // The log prefix becomes the radar name joined to the config type, for example
    // name-IcmpPingConfig.
    configName = String.format("%s-%s", new Object[] {configName, "IcmpPingConfig"});
    long total = icmpPingConfigModel.getTotal();
    long interval = icmpPingConfigModel.getInterval();
    long packetCntPer = icmpPingConfigModel.getPacket_cnt_per();
    long packetSize = icmpPingConfigModel.getPacket_size();
    List<String> hosts = icmpPingConfigModel.getHosts();
    // Limits: total 1 to 20, interval at least 2, packet_cnt_per 1 to 50, and packet size 0 to
    // 1024.
    return new IcmpPingConfigModel(
        icmpPingConfigModel.getOpen(),
        clampRange(configName, "total", total, Long.valueOf(1L), Long.valueOf(20L)),
        clampRange(configName, "interval", interval, Long.valueOf(2L), null),
        clampRange(configName, "packetCnrPer", packetCntPer, Long.valueOf(1L), Long.valueOf(50L)),
        clampRange(configName, "packetSize", packetSize, Long.valueOf(0L), Long.valueOf(1024L)),
        hosts);
  }

  private TraceRouteConfig clampTraceRouteConfig(
      String configName, TraceRouteConfig traceRouteConfig) {
    if (traceRouteConfig == null) {
      return null;
    }
    configName = String.format("%s-%s", new Object[] {configName, "TraceRouteConfig"});
    long total = traceRouteConfig.getTotal();
    long interval = traceRouteConfig.getInterval();
    long packetCntPer = traceRouteConfig.getPacket_cnt_per();
    long packetSize = traceRouteConfig.getPacket_size();
    long hops = traceRouteConfig.getHops();
    List<String> hosts = traceRouteConfig.getHosts();
    // These limits are tighter than ICMP: total and packet_cnt_per run 1 to 5, and hops 20 to 255,
    // so a hop limit of 10 becomes 20.
    return new TraceRouteConfig(
        traceRouteConfig.getOpen(),
        clampRange(configName, "total", total, Long.valueOf(1L), Long.valueOf(5L)),
        clampRange(configName, "interval", interval, Long.valueOf(2L), null),
        clampRange(configName, "packetCnrPer", packetCntPer, Long.valueOf(1L), Long.valueOf(5L)),
        clampRange(configName, "packetSize", packetSize, Long.valueOf(0L), Long.valueOf(1024L)),
        clampRange(configName, "hops", hops, Long.valueOf(20L), Long.valueOf(255L)),
        hosts);
  }

  private HttpPingConfig clampHttpConfig(
      String configName, HttpPingConfig httpPingConfig) {
    if (httpPingConfig == null) {
      return null;
    }
    configName = String.format("%s-%s", new Object[] {configName, "HttpPingConfig"});
    long total = httpPingConfig.getTotal();
    long interval = httpPingConfig.getInterval();
    long bodySize = httpPingConfig.getBody_size();
    List<String> hosts = httpPingConfig.getHosts();
    // bodySize may go up to 102400, and interval has a floor of 2 and no ceiling.
    return new HttpPingConfig(
        httpPingConfig.getOpen(),
        clampRange(configName, "total", total, Long.valueOf(1L), Long.valueOf(20L)),
        clampRange(configName, "interval", interval, Long.valueOf(2L), null),
        clampRange(configName, "bodySize", bodySize, Long.valueOf(0L), Long.valueOf(102400L)),
        hosts);
  }

  private TcpPingConfig clampTcpConfig(
      String configName, TcpPingConfig tcpPingConfig) {
    if (tcpPingConfig == null) {
      return null;
    }
    configName = String.format("%s-%s", new Object[] {configName, "TcpPingConfig"});
    long total = tcpPingConfig.getTotal();
    long interval = tcpPingConfig.getInterval();
    long packetSize = tcpPingConfig.getPacket_size();
    long session = tcpPingConfig.getSession();
    List<String> hosts = tcpPingConfig.getHosts();
    // Unlike the other probes, the interval floor here is 1, and session is passed through without
    // a range check.
    return new TcpPingConfig(
        tcpPingConfig.getOpen(),
        clampRange(configName, "total", total, Long.valueOf(1L), Long.valueOf(20L)),
        clampRange(configName, "interval", interval, Long.valueOf(1L), null),
        clampRange(configName, "packetSize", packetSize, Long.valueOf(0L), Long.valueOf(20480L)),
        session,
        hosts);
  }

  // Clamps value into [min, max]; a null bound is not checked.
  private long clampRange(String configName, String fieldName, long value, Long min, Long max) {
    // With both bounds null, the value is returned untouched and nothing is logged.
    if (min == null && max == null) {
      return value;
    }
    // The lower bound is tested first. Example: total 0 with bounds 1 and 20 logs and returns 1,
    // while 35 falls through to the max check and returns 20.
    if (min != null && value < min.longValue()) {
      logThresholdFix(
          configName, fieldName, Long.valueOf(value), min);
      return min.longValue();
    }
    if (max != null && value > max.longValue()) {
      logThresholdFix(
          configName, fieldName, Long.valueOf(value), max);
      return max.longValue();
    }
    return value;
  }

  private void logThresholdFix(
      String configName, String fieldName, Object currentValue, Object expectedValue) {
    // The warning, written in Chinese, gives the config name, a correction notice, the field name,
    // the current value and the corrected value, under the tag RadarConfigThresholdChecker.
    Logger.warn(
        "RadarConfigThresholdChecker",
        String.format(
            "%s内容修正: 字段名称=%s, 当前值=%s, 修正值=%s",
            configName,
            fieldName,
            currentValue.toString(),
            expectedValue.toString()));
  }
}
