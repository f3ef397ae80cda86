/*
 * Gson-mapped radar config holding an enable flag, a name, a check interval and up to four probe
 * configs.
 */
package app.radar.model;

import com.google.gson.annotations.SerializedName;

import app.ping.http.HttpPingConfig;
import net.daldavio.IcmpPingConfigModel;
import net.bridatro.tcpping.TcpPingConfig;
import net.bridatro.traceroute.TraceRouteConfig;

public class RadarConfigModel {
  public boolean enable = false;

  /**
   * Gson reads these fields from the snake_case JSON keys given in each annotation.
   */
  @SerializedName("dial_radar_name")
  public String dialRadarName = "";

  /**
   * A default of 0 is raised to 300 by RadarConfigNormalizer.
   */
  public long interval = 0;

  /**
   * Each probe config stays null when its key is absent, and the normalizer keeps it null.
   */
  @SerializedName("mode_httpping")
  public HttpPingConfig httpPingConfigModel = null;

  @SerializedName("mode_tcpping")
  public TcpPingConfig tcpPingConfigModel = null;

  @SerializedName("mode_icmpping")
  public IcmpPingConfigModel icmpPingConfigModel = null;

  @SerializedName("mode_tracert")
  public TraceRouteConfig traceRouteConfigModel = null;

  @Override
  public String toString() {
    return "RadarConfigModel{" +
        "enable=" + enable +
        ", dialRadarName='" + dialRadarName + '\'' +
        ", interval=" + interval +
        ", httpPingConfigModel=" + httpPingConfigModel +
        ", tcpPingConfigModel=" + tcpPingConfigModel +
        ", icmpPingConfigModel=" + icmpPingConfigModel +
        ", traceRouteConfigModel=" + traceRouteConfigModel +
        '}';
  }
}
