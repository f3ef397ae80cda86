/*
 * Looks up the radar config fetch URL from the shared ConfigStore under a fixed key.
 */
package app.radar;

import p.a.serviceinfo.ConfigStore;

public final class RadarConfigUtil {

    public static String getConfigGetPath(RadarProvider radarProvider) {
        return ConfigStore.getInstance().getUrl("LUBAN_RADAR_CONFIG_GET");
    }
}
